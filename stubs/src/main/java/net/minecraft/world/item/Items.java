// Stand-in for Minecraft's Items: the items that exist here, registered by id.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class Items {
    public static final Item WRITTEN_BOOK = register("written_book");
    public static final Item WRITABLE_BOOK = register("writable_book");
    public static final Item DIAMOND_SWORD = register("diamond_sword");
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe");
    public static final Item DIAMOND = register("diamond");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item IRON_HELMET = register("iron_helmet");
    public static final Item IRON_CHESTPLATE = register("iron_chestplate");
    public static final Item IRON_BOOTS = register("iron_boots");
    public static final Item SHIELD = register("shield");
    public static final Item BREAD = register("bread");
    public static final Item COOKED_BEEF = register("cooked_beef");
    public static final Item APPLE = register("apple");
    public static final Item TORCH = register("torch");
    public static final Item COAL = register("coal");
    public static final Item STICK = register("stick");
    public static final Item OAK_PLANKS = register("oak_planks");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item CHEST = register("chest");
    public static final Item CRAFTING_TABLE = register("crafting_table");
    public static final Item FURNACE = register("furnace");
    public static final Item BEEF = register("beef");
    public static final Item MACE = register("mace");
    public static final Item HEAVY_CORE = register("heavy_core");
    public static final Item BREEZE_ROD = register("breeze_rod");

    private static Item register(String id) {
        return Registry.register(BuiltInRegistries.ITEM, id, new Item());
    }
}
