// Stand-in for Minecraft's Blocks: the blocks that exist here, registered by id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block DIRT = register("dirt");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block BEDROCK = register("bedrock");
    public static final Block DIAMOND_ORE = register("diamond_ore");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block COAL_ORE = register("coal_ore");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block CRAFTING_TABLE = register("crafting_table");
    public static final Block CHEST = register("chest");
    public static final Block ENDER_CHEST = register("ender_chest");
    public static final Block OAK_SIGN = register("oak_sign");

    private static Block register(String id) {
        return Registry.register(BuiltInRegistries.BLOCK, id, new Block());
    }
}
