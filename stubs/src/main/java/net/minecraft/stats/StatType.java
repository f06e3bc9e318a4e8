// Stand-in for Minecraft's StatType: a kind of statistic, giving one Stat per value.
package net.minecraft.stats;

public class StatType<T> {
    public Stat<T> get(T value) { return new Stat<>(this, value); }
}
