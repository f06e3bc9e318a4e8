// Stand-in for Minecraft's ResourceKey: the id of a registered value.
package net.minecraft.resources;

public class ResourceKey<T> {
    private final Identifier identifier;

    private ResourceKey(Identifier identifier) { this.identifier = identifier; }

    public static <T> ResourceKey<T> create(Identifier identifier) { return new ResourceKey<>(identifier); }

    public Identifier identifier() { return identifier; }
}
