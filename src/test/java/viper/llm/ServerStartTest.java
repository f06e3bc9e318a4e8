/*
 * Checks how the mod reads config/viperllm.json and the per-player profile files when a
 * StandInServer is started through TestServer.start, and how it writes them back. Each start loads
 * the mods again, so a test changes a file on disk and then starts a server to see the effect. The
 * assertions cover several cases: a valid config value is read, a broken config is copied to a
 * .bak file and replaced by defaults, a profile is written when an instance is configured but the
 * conversation only when the server stops, and an unreadable profile is set aside so that defaults
 * are used.
 */
package viper.llm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static viper.llm.TestServer.await;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import stubs.server.StandInServer;
import viper.llm.config.ViperLLMConfig;

class ServerStartTest {

    /**
     * Resolved against the working directory, and the same file LLMCommandManagerTest rewrites, so
     * each test here writes it before starting.
     */
    private static final Path CONFIG = Path.of("config", "viperllm.json");

    @Test
    void startReadsTheConfigAndBacksUpABrokenOne() throws IOException {
        // The first run may have no config directory yet, and writeString fails when the parent is
        // missing.
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "{\"findBlockRadius\": 5}");
        // The server is started after the file is written so that loading the mods picks up the
        // radius of 5.
        StandInServer server = TestServer.start();
        assertEquals(5, ViperLLMConfig.getInstance().getFindBlockRadius());
        // The "llm" root command shows among a new non-operator's completions of an empty line, so
        // the command is registered on this start.
        assertTrue(server.suggest(server.addPlayer(TestServer.freshName(), false), "").contains("llm"));

        // The broken text must come back unchanged from viperllm.json.bak, while the radius falls
        // back to 16 and the file is rewritten with that default.
        Files.writeString(CONFIG, "{ not json");
        TestServer.start();
        assertEquals("{ not json", Files.readString(CONFIG.resolveSibling("viperllm.json.bak")));
        assertEquals(16, ViperLLMConfig.getInstance().getFindBlockRadius());
        assertTrue(Files.readString(CONFIG).contains("\"findBlockRadius\": 16"));
    }

    @Test
    void profilesAreSavedOnChangeAndAllOfThemWhenTheServerStops() throws IOException {
        StandInServer server = TestServer.start();
        ServerPlayer player = server.addPlayer(TestServer.freshName(), true);
        Path file = Path.of("world", "viperllm", "players", player.getUUID() + ".json");
        // typeUntil is used because configure replies only after its endpoint probe.
        TestServer.typeUntil(player, "/llm configure x " + TestServer.llm("openai") + " m1", "Configured and activated instance 'x'");
        assertTrue(Files.readString(file).contains("\"activeInstanceId\": \"x\""));

        server.type(player, "/llm ask remember the cave");
        await(player, "m1 heard: remember the cave");
        // The exchange is in memory but not yet on disk; only stopping the server writes it, as
        // the next two lines check.
        assertFalse(Files.readString(file).contains("remember the cave"));
        server.stopServer();
        assertTrue(Files.readString(file).contains("m1 heard: remember the cave"));
    }

    @Test
    void aProfileFileThatCannotBeReadIsKeptAsideAndDefaultsAreUsed() throws IOException {
        StandInServer server = TestServer.start();
        Path players = Files.createDirectories(Path.of("world", "viperllm", "players"));
        // Three unreadable files: an object cut off after its first field, text whose é is a
        // single ISO-8859-1 byte and so not valid UTF-8, and an empty file.
        byte[] truncated = "{\"chatMode\": \"GLOBAL\",".getBytes(StandardCharsets.UTF_8);
        byte[] latin1 = "{\"activeInstanceId\": \"caf\u00e9\"}".getBytes(StandardCharsets.ISO_8859_1);
        for (byte[] content : List.of(truncated, latin1, new byte[0])) {
            ServerPlayer player = server.addPlayer(TestServer.freshName(), true);
            Files.write(players.resolve(player.getUUID() + ".json"), content);
            assertTrue(TestServer.type(player, "/llm info").contains("§a§eActive instance: §fdefault"));
            Path bak = players.resolve(player.getUUID() + ".json.bak");
            // The .bak copy must equal the bad bytes exactly, and no .bak is checked for the empty
            // file.
            if (content.length > 0) assertArrayEquals(content, Files.readAllBytes(bak));
        }
    }
}
