// Stand-in for Minecraft's Enchantment (type only; enchantments are told apart by their registry key).
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
