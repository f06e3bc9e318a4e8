// Stand-in for Minecraft's LevelData: only the respawn data the mod reads.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    record RespawnData(BlockPos pos) {}
}
