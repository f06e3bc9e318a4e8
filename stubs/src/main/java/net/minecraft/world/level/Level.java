// Stand-in for Minecraft's Level: blocks, block entities, entities, one biome, the clock and the weather.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    /** Ground level of the flat layout: stone below, grass at this height, air above. */
    public static final int SURFACE_Y = 63;
    public static final int MAX_Y = 320;

    private final ResourceKey<Level> dimension = ResourceKey.create(Identifier.withDefaultNamespace("overworld"));
    private final Holder<Biome> biome = Holder.of("plains", new Biome());
    private final Map<BlockPos, Block> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private long dayTime;
    private boolean raining, thundering;

    public ResourceKey<Level> dimension() { return dimension; }
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    public long getOverworldClockTime() { return dayTime; }
    public void setDayTime(long dayTime) { this.dayTime = dayTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }

    /**
     * clearTime and weatherTime are ignored here; in Minecraft they set how long clear weather and
     * rain last.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public BlockState getBlockState(BlockPos pos) {
        Block block = blocks.get(pos);
        if (block == null) {
            block = pos.getY() < SURFACE_Y ? Blocks.STONE : pos.getY() == SURFACE_Y ? Blocks.GRASS_BLOCK : Blocks.AIR;
        }
        return block.defaultBlockState();
    }

    public void setBlock(BlockPos pos, Block block) { blocks.put(pos.immutable(), block); }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) { blockEntities.put(blockEntity.getBlockPos(), blockEntity); }

    public void addFreshEntity(Entity entity) { entities.add(entity); }

    /** Entities whose box meets the given box, but the excluded one. */
    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.getBoundingBox().intersects(box)) found.add(e);
        return found;
    }

    /** Sky light: 15 where nothing but air stands above the position, 0 under cover. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        for (int y = pos.getY() + 1; y < MAX_Y; y++) {
            if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).getBlock() != Blocks.AIR) return 0;
        }
        return 15;
    }
}
