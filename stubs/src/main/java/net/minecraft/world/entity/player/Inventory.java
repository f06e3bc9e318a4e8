// Stand-in for Minecraft's Inventory: a player's 36 slots, slots 0-8 being the hotbar.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {
    public Inventory() { super(36); }
}
