// Stand-in for Minecraft's Permissions: the permission that the game-master commands need.
package net.minecraft.server.permissions;

public class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel(2);
}
