// Stand-in for Minecraft's PermissionSet: the permissions of a command source, from its op level.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);

    static PermissionSet forLevel(int level) {
        return permission -> permission instanceof Permission.HasCommandLevel p && level >= p.level();
    }
}
