// Stand-in for Minecraft's ShapelessCraftingRecipeDisplay: a crafting recipe's result and its station.
package net.minecraft.world.item.crafting.display;

/**
 * Lacks the ingredients list Minecraft's record has.
 */
public record ShapelessCraftingRecipeDisplay(SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {}
