// Stand-in for Minecraft's EquipmentSlot.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, HEAD, CHEST, LEGS, FEET;

    public String getName() { return name().toLowerCase(); }
}
