// Stand-in for Minecraft's RecipeDisplay: how a recipe shows its result and where it is made.
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
    SlotDisplay result();
    SlotDisplay craftingStation();
}
