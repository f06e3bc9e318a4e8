// Stand-in for Minecraft's PlayerChatMessage: the text a player sent (no signing here).
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {}
