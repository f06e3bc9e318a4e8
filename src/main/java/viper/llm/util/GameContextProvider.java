/*
 * Both public methods build newline-terminated text lines from live player state on the server,
 * returning one bracketed placeholder instead when the matching setting is off. itemName is the
 * shared formatter, so hand, armor and inventory entries all use the item's registry path without
 * namespace plus a count suffix.
 */
package viper.llm.util;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import viper.llm.config.InstanceSettings;

/**
 * Assembles a snapshot of the player's current game state as text.
 *
 * Each section is gated by an instance setting so users can opt in/out.
 */
public class GameContextProvider {

    /**
     * Describe the player's dimension, position, health, food, air, XP and game mode,
     * or a placeholder if player data is disabled in the given settings.
     */
    public static String getPlayerStats(ServerPlayer player, InstanceSettings settings) {
        if (!settings.isContextPlayerData()) return "[Player data disabled]";
        var level = player.level();
        StringBuilder sb = new StringBuilder();
        // The dimension is printed as its full identifier with namespace, unlike item names, which
        // drop it.
        sb.append("Dimension: ").append(level.dimension().identifier().toString()).append("\n");
        sb.append("Position: ").append(player.blockPosition().getX()).append(" ")
          .append(player.blockPosition().getY()).append(" ")
          .append(player.blockPosition().getZ()).append("\n");
        // Health values are cast to int, so 19.5 of 20 prints as 19/20; food is shown against a
        // fixed 20.
        sb.append("HP: ").append((int) player.getHealth()).append("/").append((int) player.getMaxHealth())
          .append(" Food: ").append(player.getFoodData().getFoodLevel()).append("/20")
          .append(" Air: ").append(player.getAirSupply()).append("/").append(player.getMaxAirSupply()).append("\n");
        sb.append("XP: ").append(player.experienceLevel).append(" GameMode: ").append(player.gameMode().getName()).append("\n");
        return sb.toString();
    }

    public static String getInventory(ServerPlayer player, InstanceSettings settings) {
        if (!settings.isContextInventory()) return "[Inventory data disabled]";
        var inv = player.getInventory();
        StringBuilder sb = new StringBuilder();

        // Hands
        String mainhand = itemName(player.getMainHandItem());
        String offhand = itemName(player.getOffhandItem());
        sb.append("MainHand: ").append(mainhand).append("\n");
        sb.append("Offhand: ").append(offhand).append("\n");

        // Armor
        sb.append("Armor:");
        // Armor is read from the four equipment slots in head-to-feet order, and an empty slot
        // still prints as empty.
        for (EquipmentSlot slot : List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        )) {
            var stack = player.getItemBySlot(slot);
            sb.append(" ").append(slot.getName()).append(":").append(itemName(stack));
        }
        sb.append("\n");

        // Hotbar (slots 0-8)
        sb.append("Hotbar:");
        boolean hotbarEmpty = true;
        // Hotbar entries keep their slot index, e.g. 3:torchx16, and empty slots are skipped; the
        // line ends with empty only when all nine are empty.
        for (int i = 0; i < 9; i++) {
            var stack = inv.getItem(i);
            if (!stack.isEmpty()) {
                sb.append(" ").append(i).append(":").append(itemName(stack));
                hotbarEmpty = false;
            }
        }
        if (hotbarEmpty) sb.append(" empty");
        sb.append("\n");

        // Main inventory (slots 9-35), at most 12 stacks shown
        sb.append("Inventory:");
        boolean invEmpty = true;
        int shown = 0;
        // Slots 9-35 are scanned until 12 non-empty stacks are printed; later stacks are left out
        // with no marker, and no slot index is printed.
        for (int i = 9; i < 36 && shown < 12; i++) {
            var stack = inv.getItem(i);
            if (!stack.isEmpty()) {
                sb.append(" ").append(itemName(stack));
                invEmpty = false;
                shown++;
            }
        }
        if (invEmpty) sb.append(" empty");
        sb.append("\n");
        return sb.toString();
    }

    private static String itemName(ItemStack stack) {
        if (stack.isEmpty()) return "empty";
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // Counts above one are appended directly after the id, so 16 torches become torchx16 while
        // a single item is just its id.
        return stack.getCount() > 1 ? id + "x" + stack.getCount() : id;
    }
}
