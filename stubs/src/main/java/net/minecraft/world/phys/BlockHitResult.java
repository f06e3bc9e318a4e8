// Stand-in for Minecraft's BlockHitResult: the block a look ray met (or a miss).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;

    public BlockHitResult(BlockPos blockPos, Type type) {
        super(type);
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() { return blockPos; }
}
