// Stand-in for Minecraft's WorldData: the saved world settings the mod reads.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface WorldData {
    Difficulty getDifficulty();
}
