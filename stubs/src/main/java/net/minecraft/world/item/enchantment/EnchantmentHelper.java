// Stand-in for Minecraft's EnchantmentHelper: reads the enchantments an item stack carries.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        return enchantments != null ? enchantments : ItemEnchantments.EMPTY;
    }
}
