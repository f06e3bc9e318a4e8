// Stand-in for Minecraft's Recipe: what it shows as result and what it takes.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.crafting.display.RecipeDisplay;

public interface Recipe<T> {
    List<RecipeDisplay> display();
    PlacementInfo placementInfo();
}
