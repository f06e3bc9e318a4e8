// Stand-in for Minecraft's ServerPlayer: a connected player, with what the mod reads of them.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;

public class ServerPlayer extends Entity {
    public int experienceLevel;

    private final MinecraftServer server;
    private final String name;
    private final UUID uuid;
    private final int permissionLevel;
    private final Inventory inventory = new Inventory();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final SimpleContainer enderChest = new SimpleContainer(27);
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final FoodData foodData = new FoodData();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private float health = 20.0F;
    /**
     * Air and game mode are fixed here; in Minecraft, air drops underwater and the game mode can
     * change.
     */
    private final int airSupply = 300;
    private final GameType gameMode = GameType.SURVIVAL;
    private RespawnConfig respawnConfig;
    private Consumer<String> messageListener = text -> {};

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(EntityType.PLAYER, level);
        this.server = server;
        this.name = name;
        // Always the offline UUID derived from the name. Minecraft does this only in offline mode
        // and otherwise takes the UUID from the account profile.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissionLevel = permissionLevel;
    }

    public String getScoreboardName() { return name; }
    public UUID getUUID() { return uuid; }
    @Override public ServerLevel level() { return (ServerLevel) level; }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = health; }
    /**
     * Fixed at 20 here; Minecraft reads it from the max-health attribute, which modifiers can
     * change.
     */
    public float getMaxHealth() { return 20.0F; }
    public FoodData getFoodData() { return foodData; }
    public int getAirSupply() { return airSupply; }
    public int getMaxAirSupply() { return 300; }
    public GameType gameMode() { return gameMode; }

    public Inventory getInventory() { return inventory; }
    public Container getEnderChestInventory() { return enderChest; }

    /** Main hand is the first hotbar slot; the other slots are held apart. */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        // The main hand is always slot 0 here, whereas Minecraft uses whichever hotbar slot is
        // selected.
        if (slot == EquipmentSlot.MAINHAND) return inventory.getItem(0);
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(0, stack);
        else equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public Collection<MobEffectInstance> getActiveEffects() { return effects; }
    public void addEffect(MobEffectInstance effect) { effects.add(effect); }
    public ServerStatsCounter getStats() { return stats; }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public RespawnConfig getRespawnConfig() { return respawnConfig; }
    public void setRespawnPosition(RespawnConfig respawnConfig) { this.respawnConfig = respawnConfig; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, PermissionSet.forLevel(permissionLevel));
    }

    /** Shows a message to the player: it is kept, and handed to the listener (the console). */
    public void sendSystemMessage(Component message) {
        received.add(message.getString());
        messageListener.accept(message.getString());
    }

    public List<String> getReceivedMessages() { return received; }
    public void setMessageListener(Consumer<String> listener) { this.messageListener = listener; }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {}
}
