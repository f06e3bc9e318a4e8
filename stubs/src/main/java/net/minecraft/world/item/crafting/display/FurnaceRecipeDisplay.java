// Stand-in for Minecraft's FurnaceRecipeDisplay: a smelting recipe's result and its station.
package net.minecraft.world.item.crafting.display;

/**
 * Lacks Minecraft's ingredient, fuel, duration and experience.
 */
public record FurnaceRecipeDisplay(SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {}
