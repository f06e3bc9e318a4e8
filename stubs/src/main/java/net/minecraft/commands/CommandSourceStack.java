// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or the console when player is null).
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
    }

    public ServerPlayer getPlayer() { return player; }
    public MinecraftServer getServer() { return server; }
    public PermissionSet permissions() { return permissions; }

    /**
     * broadcastToOps is ignored here. In Minecraft, a true value also relays the message to
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println("[Server] " + message.getString());
    }
}
