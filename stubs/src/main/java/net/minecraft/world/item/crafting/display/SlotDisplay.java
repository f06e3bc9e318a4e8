// Stand-in for Minecraft's SlotDisplay: what one recipe slot shows.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

public interface SlotDisplay {
    ItemStack resolveForFirstStack(ContextMap context);

    record ItemStackSlotDisplay(ItemStack stack) implements SlotDisplay {
        public ItemStack resolveForFirstStack(ContextMap context) { return stack; }
    }
}
