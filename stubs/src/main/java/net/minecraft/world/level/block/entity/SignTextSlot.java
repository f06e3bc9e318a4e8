// Stand-in for Minecraft's SignTextSlot: a sign's two sides.
package net.minecraft.world.level.block.entity;

public enum SignTextSlot { FRONT, BACK }
