// Stand-in for Minecraft's Stat: one statistic (equal when type and value are).
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {}
