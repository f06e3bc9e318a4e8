// Stand-in for Minecraft's Filterable: a raw value (no chat filtering here).
package net.minecraft.server.network;

public record Filterable<T>(T raw) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value); }
}
