// Stand-in for Minecraft's WritableBookContent: the pages of a book and quill.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {}
