// Stand-in for Minecraft's ContextMap: the context recipe displays resolve in (empty here).
package net.minecraft.util.context;

public class ContextMap {
}
