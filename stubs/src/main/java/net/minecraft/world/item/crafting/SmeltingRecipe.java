// Stand-in for Minecraft's SmeltingRecipe: one ingredient smelted into a result in a furnace.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public class SmeltingRecipe implements Recipe<Container> {
    private final Ingredient input;
    private final ItemStack result;

    public SmeltingRecipe(Ingredient input, ItemStack result) {
        this.input = input;
        this.result = result;
    }

    /**
     * Display shows only result and furnace station; Minecraft's also carries ingredient, fuel,
     * cooking time and experience.
     */
    public List<RecipeDisplay> display() {
        return List.of(new FurnaceRecipeDisplay(new SlotDisplay.ItemStackSlotDisplay(result),
                new SlotDisplay.ItemStackSlotDisplay(new ItemStack(Items.FURNACE, 1))));
    }

    public PlacementInfo placementInfo() { return new PlacementInfo(List.of(input)); }
}
