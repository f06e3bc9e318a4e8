// Stand-in for Minecraft's Biome (type only; biomes are told apart by their registry key).
package net.minecraft.world.level.biome;

public class Biome {
}
