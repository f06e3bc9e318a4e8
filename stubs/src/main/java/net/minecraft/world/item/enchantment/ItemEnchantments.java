// Stand-in for Minecraft's ItemEnchantments: enchantments with their levels.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Set<Entry> entries = new LinkedHashSet<>();

    /**
     * Levels are not range-checked here; Minecraft rejects those outside 0-255.
     */
    public ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        levels.forEach((enchantment, level) -> entries.add(new Entry(enchantment, level)));
    }

    public boolean isEmpty() { return entries.isEmpty(); }
    public Set<Entry> entrySet() { return entries; }

    public record Entry(Holder<Enchantment> getKey, int getIntValue) {}
}
