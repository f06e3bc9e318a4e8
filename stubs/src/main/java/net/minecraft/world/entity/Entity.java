// Stand-in for Minecraft's Entity: a position, a facing and a bounding box in a level.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    protected final Level level;
    private double x, y, z;
    private float yRot, xRot;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }

    public void teleportTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public AABB getBoundingBox() {
        double w = type.getWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getEyePosition() { return new Vec3(x, y + type.getHeight() * 0.9, z); }

    /** The unit vector the entity faces, from its yaw and pitch in degrees. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Walks the look ray from the eyes and returns the first block that is not air, or a miss. */
    public HitResult pick(double distance, float partialTicks, boolean includeFluids) {
        // Ignores partialTicks and includeFluids, which Minecraft's pick uses, and samples the ray
        // every 0.01 blocks instead of clipping block shapes.
        Vec3 eye = getEyePosition(), look = getLookAngle();
        for (double d = 0; d <= distance; d += 0.01) {
            Vec3 at = eye.add(look.scale(d));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (level.getBlockState(pos).getBlock() != Blocks.AIR) return new BlockHitResult(pos, HitResult.Type.BLOCK);
        }
        return new BlockHitResult(null, HitResult.Type.MISS);
    }
}
