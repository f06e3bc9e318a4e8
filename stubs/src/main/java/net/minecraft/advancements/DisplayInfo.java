// Stand-in for Minecraft's DisplayInfo: an advancement's title.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public record DisplayInfo(Component title) {}
