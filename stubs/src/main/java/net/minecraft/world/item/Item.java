// Stand-in for Minecraft's Item (type only; items are told apart by their registry id).
package net.minecraft.world.item;

public class Item {
}
