// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe from a result and its ingredients.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public class ShapelessRecipe implements Recipe<Container> {
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, List<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    public List<RecipeDisplay> display() {
        // The display lists no ingredients here; Minecraft's shapeless display also shows each
        // ingredient.
        return List.of(new ShapelessCraftingRecipeDisplay(new SlotDisplay.ItemStackSlotDisplay(result),
                new SlotDisplay.ItemStackSlotDisplay(new ItemStack(Items.CRAFTING_TABLE, 1))));
    }

    public PlacementInfo placementInfo() { return new PlacementInfo(ingredients); }
}
