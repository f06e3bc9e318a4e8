// Stand-in for Minecraft's SignText: the four lines on one side of a sign.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.network.chat.Component;

public class SignText {
    private final List<Component> messages;

    public SignText(List<Component> messages) { this.messages = messages; }

    public List<Component> getMessages(boolean filtered) { return messages; }
}
