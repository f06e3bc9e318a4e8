// Stand-in for Minecraft's RecipeManager: the recipes the server has loaded.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;

public class RecipeManager {
    private final Collection<RecipeHolder<?>> recipes = new ArrayList<>();

    public Collection<RecipeHolder<?>> getRecipes() { return recipes; }
}
