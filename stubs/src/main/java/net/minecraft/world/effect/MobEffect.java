// Stand-in for Minecraft's MobEffect (type only; effects are told apart by their registry key).
package net.minecraft.world.effect;

public class MobEffect {
}
