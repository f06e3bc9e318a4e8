/*
 * Sends '@tool' lines through the chat pipeline with ask and checks each reply for what the tool
 * reports about the server's world. The parameterized test reuses one PLAYER on the WORLD server,
 * so its expected text follows from that player's position, items and stats, while the other tests
 * get fresh players from configured. Those tests change state step by step (per-player /llm
 * settings, teleports, weather, config/viperllm.json) and assert after each change, so their steps
 * must stay in order.
 */
package viper.llm.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static viper.llm.TestServer.ask;
import static viper.llm.TestServer.await;
import static viper.llm.TestServer.configured;
import static viper.llm.TestServer.join;
import static viper.llm.TestServer.type;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.minecraft.server.level.ServerPlayer;
import stubs.server.StandInServer;
import viper.llm.TestServer;
import viper.llm.config.ViperLLMConfig;

/** Each tool, called by the model, answers from what the stand-in world holds. */
class ChatPipelineToolsTest {

    /** A server of its own, so that the only player near the spawn is this one. */
    private static final StandInServer WORLD = TestServer.start();
    /**
     * Built once and shared by every row of toolAnswersFromTheWorld, so a row that changed this
     * player would alter what later rows see.
     */
    private static final ServerPlayer PLAYER = configured(WORLD.addPlayer(TestServer.freshName(), true), "openai");

    /**
     * The '|' delimiter keeps commas inside expected text, such as "2x zombie, 1x cow", in one
     * column; the + joins happen in Java, before CSV parsing.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "@player_stats | player_stats: Dimension: minecraft:overworld Position: 0 64 0 HP: 18/20 Food: 14/20 Air: 300/300 XP: 7 GameMode: survival",
        "@inventory | inventory: MainHand: diamond_sword Offhand: shield Armor: head:iron_helmet chest:iron_chestplate legs:empty feet:empty"
            + " Hotbar: 0:diamond_sword 1:breadx5 2:cooked_beefx3 3:written_book Inventory: torchx32",
        "@search_recipes heavy_core | search_recipes: Found 1 recipe(s) for 'heavy_core': Craft Mace: 1x Heavy Core, 1x Breeze Rod Crafting table or inventory",
        "@search_items iron | search_items: Found 4 item(s): iron_ingot, iron_helmet, iron_chestplate, iron_boots",
        "@search_blocks ore | search_blocks: Found 3 block(s): diamond_ore, iron_ore, coal_ore",
        "@biome | biome: Biome: plains at 0 64 0",
        "@time | time: Time: 07:00 (Day)",
        "@difficulty | difficulty: Difficulty: normal",
        "@effects | effects: Effects: speed 2 (1m 30s remaining)",
        "@look | look: Looking at: chest at 0 64 2",
        "@standing | standing: Standing on: grass_block at 0 63 0",
        "@spawn | spawn: Respawn point: 10 64 -5 (bed or respawn anchor)",
        "@nearby | nearby: You are looking at: cow (3.0 blocks away) Other nearby entities (20 blocks): 2x zombie 1x sheep",
        "@enchant | enchant: Enchantments on diamond_sword: sharpness 3 unbreaking 2",
        "@stats | stats: Statistics: Deaths: 2 Damage dealt: 150 Damage taken: 80 Mob kills: 12 Play time: 1h 15m Walked: 1234m",
        "@advancements | advancements: Completed advancements (1): Stone Age",
        "@read_book | Pages (2): Page 1: Day 1: found a cave Page 2: Day 2: diamonds!",
        "@chest_inv | chest_inv: Contents of chest: iron_ingot x12 bread x4 torch x16",
        "@find_block diamond_ore | find_block: Nearest diamond_ore at 3 60 5 (7.1 blocks away)",
        "@find_block emerald | find_block: No block matching 'emerald' found within 16 blocks.",
        "@look_around | look_around: Biome: plains Position: 0 64 0 Time: Day (tick 1000) Weather: clear Light level: 15"
            + " Standing on: grass_block Nearby entities (10 blocks): 2x zombie, 1x cow, 1x sheep",
        "@tools | tools: Tools: player_stats - health, food, pos, XP, armor inventory - items you carry and wear",
        "@fly | fly: Unknown tool. Type tools to see all available tools.",
    })
    void toolAnswersFromTheWorld(String call, String expected) {
        String reply = ask(PLAYER, call);
        // Passing reply as the failure message shows the whole reply when the substring is
        // missing.
        assertTrue(reply.contains(expected), reply);
    }

    @Test
    void recipeSwitchAndCapChangeWhatSearchRecipesLists() {
        ServerPlayer player = configured("openai");
        assertTrue(ask(player, "@search_recipes cooked_beef").endsWith("Craft Cooked Beef: 1x Beef Furnace"));
        // Three matches for 'oak' with no cap; the next step shows maxrecipes cutting the count
        // from 3 to 1.
        assertTrue(ask(player, "@search_recipes oak").contains("search_recipes: Found 3 recipe(s) for 'oak':"));
        type(player, "/llm set x context maxrecipes 1");
        assertTrue(ask(player, "@search_recipes oak").contains("search_recipes: Found 1 recipe(s) for 'oak':"));
        // Disabling is checked last because the cap's effect is only visible while recipe data is
        // on.
        type(player, "/llm set x context recipes false");
        assertTrue(ask(player, "@search_recipes oak").endsWith("search_recipes: [Recipe data disabled]"));
    }

    @Test
    void signsAndTheEnderChestAreReadWhereThePlayerLooks() {
        ServerPlayer player = configured("ollama");
        // The .5 coordinates centre the player on a block and pitch 30 tilts the view down, onto
        // the oak_sign that the next two asserts read.
        type(player, "/tp 10.5 64 10.5 0 30");
        assertTrue(ask(player, "@read_sign").endsWith("read_sign: Sign text (front): Welcome to spawn Be nice Sign text (back): No griefing"));
        assertTrue(ask(player, "@chest_inv").endsWith("chest_inv: The oak_sign does not have an inventory."));
        type(player, "/tp -9.5 64 10.5 0 30");
        assertTrue(ask(player, "@chest_inv").endsWith("chest_inv: Contents of Ender Chest: diamond x3"));
        // Same spot, but yaw 180 and pitch 0 move the gaze off the sign, so read_sign finds none.
        type(player, "/tp -9.5 64 10.5 180 0");
        assertTrue(ask(player, "@read_sign").endsWith("read_sign: Not looking at a sign."));
    }

    @Test
    void commandRunsWithThePlayersOwnPermissionWhenBothSwitchesAllowIt() throws IOException {
        ServerPlayer op = configured("openai");
        { String r = ask(op, "@command /weather thunder"); assertTrue(r.endsWith("command: Command executed with the owner's permission level."), r); }
        assertTrue(ask(op, "@weather").endsWith("weather: Weather: thunderstorm"));
        // /llm commands turns this player's own switch off here; the reply says the same command
        // turns it back on.
        type(op, "/llm commands");
        assertTrue(ask(op, "@command weather clear").endsWith("Command execution is disabled for this player. Use /llm commands to enable it."));

        // Relative to the working directory; each write needs ViperLLMConfig.load() before its
        // values affect the next ask.
        Path config = Path.of("config", "viperllm.json");
        try {
            // With allowCommandExecution not set, the guest's command still reaches the server,
            // which rejects it with the red unknown-command message.
            Files.writeString(config, "{\"allowPrivateNetworkScanning\": true}");
            ViperLLMConfig.load();
            ServerPlayer guest = configured(join(false), "openai");
            ask(guest, "@command weather clear");
            await(guest, "§cUnknown or incomplete command");
            // Still thunderstorm, so the guest's weather clear did not run.
            assertTrue(ask(op, "@weather").endsWith("weather: Weather: thunderstorm"));

            // Now the server-wide switch is off, and the reply blames the server config instead.
            Files.writeString(config, "{\"allowCommandExecution\": false}");
            ViperLLMConfig.load();
            assertTrue(ask(guest, "@command time set 0").endsWith("command: Command execution is disabled in server config."));
        } finally {
            // Restores an empty object and reloads, so later tests see the defaults even when an
            // assert above failed.
            Files.writeString(config, "{}");
            ViperLLMConfig.load();
        }
    }
}
