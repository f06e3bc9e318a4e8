// Stand-in for Minecraft's ChatType: only the bound form handed to chat listeners (the sender's name).
package net.minecraft.network.chat;

public class ChatType {
    public record Bound(Component name) {}
}
