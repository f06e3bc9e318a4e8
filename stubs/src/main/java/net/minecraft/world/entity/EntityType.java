// Stand-in for Minecraft's EntityType: a kind of entity with its size, registered by id.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class EntityType<T> {
    public static final EntityType<Entity> PLAYER = register("player", 0.6F, 1.8F);
    public static final EntityType<Entity> ZOMBIE = register("zombie", 0.6F, 1.95F);
    public static final EntityType<Entity> SKELETON = register("skeleton", 0.6F, 1.99F);
    public static final EntityType<Entity> CREEPER = register("creeper", 0.6F, 1.7F);
    public static final EntityType<Entity> COW = register("cow", 0.9F, 1.4F);
    public static final EntityType<Entity> SHEEP = register("sheep", 0.9F, 1.3F);
    public static final EntityType<Entity> CHICKEN = register("chicken", 0.4F, 0.7F);

    private final float width;
    private final float height;

    private EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    private static EntityType<Entity> register(String id, float width, float height) {
        return (EntityType<Entity>) (Object) Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<Entity>(width, height));
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
}
