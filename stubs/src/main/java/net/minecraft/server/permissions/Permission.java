// Stand-in for Minecraft's Permission: what a command source may be allowed to do.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(int level) implements Permission {}
}
