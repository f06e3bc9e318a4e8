/*
 * Drives the /llm subcommands through the shared TestServer.SERVER by typing lines as joined
 * players, then checks the chat lines they got, the stored PlayerProfile and LLMInstance values
 * and any book given. Every test joins players under fresh names so no profile on disk carries
 * over, and configured(format) gives an operator whose active instance "x" uses model m1 on a
 * StandInLlmServer, whose replies echo "<model> heard: <text>". Commands that probe an endpoint or
 * call a model answer later, so their checks poll through typeUntil or await, while immediate
 * replies are compared with what type returns.
 */
package viper.llm.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static viper.llm.TestServer.SERVER;
import static viper.llm.TestServer.ask;
import static viper.llm.TestServer.await;
import static viper.llm.TestServer.configured;
import static viper.llm.TestServer.join;
import static viper.llm.TestServer.llm;
import static viper.llm.TestServer.profile;
import static viper.llm.TestServer.type;
import static viper.llm.TestServer.typeUntil;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import viper.llm.TestServer;
import viper.llm.config.LLMInstance;
import viper.llm.config.PlayerProfile;
import viper.llm.config.ViperLLMConfig;

class LLMCommandManagerTest {

    /**
     * Looks through inventory slots 0 to 35 for a written book whose title starts with "Models"
     * and returns "title|first page", or "" when there is none, so a caller can match both parts
     * with one regex.
     */
    private static String bookText(ServerPlayer player) {
        for (int i = 0; i < 36; i++) {
            WrittenBookContent book = player.getInventory().getItem(i).get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (player.getInventory().getItem(i).is(Items.WRITTEN_BOOK) && book != null && book.title().raw().startsWith("Models"))
                return book.title().raw() + "|" + book.pages().get(0).raw().getString();
        }
        return "";
    }

    @Test
    void configureDefaultProbesTheConfiguredUrlOrFallsBackToItNormalised() throws IOException {
        Path config = Path.of("config", "viperllm.json");
        // Binding port 0 gets a free port, and closing the socket at the end of the try leaves
        // nothing listening there for the failing probe below.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            // ViperLLMConfig.load rereads the file without starting a new server, so the next
            // configure uses these defaults.
            Files.writeString(config, "{\"defaultProvider\": \"OLLAMA\", \"defaultUrl\": \"" + llm("ollama") + "\"}");
            ViperLLMConfig.load();
            ServerPlayer player = join(true);
            // With only an id, configure probes the default URL: /api/chat is appended and a model
            // is taken from the endpoint's list, m1 or m2, hence the regex below.
            typeUntil(player, "/llm configure d", "Configured and activated instance 'd'");
            LLMInstance d = profile(player).getInstance("d");
            assertEquals(llm("ollama") + "/api/chat", d.getApiUrl());
            assertEquals("ollama", d.getApiFormat());
            assertTrue(d.getModelName().matches("m[12]"));
            assertEquals("d", profile(player).getActiveInstanceId());

            // A default URL with no listener makes the probe fail; the instance is still created,
            // with /api/chat appended to that URL and the openai format.
            Files.writeString(config, "{\"defaultProvider\": \"OLLAMA\", \"defaultUrl\": \"http://127.0.0.1:" + closedPort + "\"}");
            ViperLLMConfig.load();
            assertTrue(typeUntil(player, "/llm configure e", "Configured and activated instance 'e'").contains(
                    "§a§eProbe failed, using default URL: http://127.0.0.1:" + closedPort + "/api/chat"));
            assertEquals("openai", profile(player).getInstance("e").getApiFormat());
        } finally {
            Files.writeString(config, "{}");
            ViperLLMConfig.load();
        }
    }

    @Test
    void configureDetectsTheEndpointAndRefusesPrivateUrlsToNonOperators() {
        ServerPlayer player = join(true);
        // The probe starts from the bare origin and reports the detected format and provider type
        // before the instance is stored.
        List<String> seen = typeUntil(player, "/llm configure a " + llm("anthropic") + " m2", "Configured and activated instance 'a'");
        assertTrue(seen.contains("§a§aDetected format: §fanthropic"));
        assertTrue(seen.contains("§a§aProvider type: §fANTHROPIC"));
        LLMInstance a = profile(player).getActiveInstance();
        assertEquals(llm("anthropic") + "/v1/messages", a.getApiUrl());
        assertEquals("m2", a.getModelName());
        // Sorted because the order of the cached model list is not fixed.
        assertEquals(List.of("m1", "m2"), a.getCachedModels().stream().sorted().toList());
        typeUntil(player, "/llm configure b", "Configured and activated instance 'b'");
        // An id and URL with no model is refused with the usage line, while an id alone (the line
        // above) is accepted.
        assertTrue(type(player, "/llm configure c " + llm("openai")).contains("§cUsage: /llm configure <id> <url> <model> [api_key]"));

        ServerPlayer guest = join(false);
        assertEquals(List.of("§cPrivate-network scans are restricted to operators or must be enabled in config/viperllm.json."),
                type(guest, "/llm configure a " + llm("openai") + " m1"));
        assertEquals(List.of("§cPrivate-network scans are restricted to operators or must be enabled in config/viperllm.json."),
                type(guest, "/llm scan " + llm("openai")));
        assertFalse(profile(guest).getInstances().containsKey("a"));
    }

    @Test
    void scanGivesABookOfModels() throws IOException {
        ServerPlayer player = join(true);
        // The scan replies after the probe, so the wait runs up to the line about the book.
        List<String> seen = typeUntil(player, "/llm scan " + llm("ollama"), "Book with");
        assertTrue(seen.contains("§a§aDetected endpoint: §f" + llm("ollama") + "/api/chat"));
        assertTrue(seen.contains("§a§aBook with 2 models placed in your inventory."));
        // Title "Models: <origin>", then the two model names on separate lines in either order.
        assertTrue(bookText(player).matches("Models: http://127\\.0\\.0\\.1:\\d+\\|m[12]\\nm[12]"));
        // Nothing answers on port 1, so the scan ends with the two error lines.
        assertEquals(List.of("§a§7Scanning http://127.0.0.1:1...", "§cNo API endpoint responded at http://127.0.0.1:1",
                "§cCheck that the server is running and the URL is correct."), typeUntil(player, "/llm scan http://127.0.0.1:1", "Check that"));

        // An endpoint that never answers holds up neither the command nor the server
        try (ServerSocket silent = new ServerSocket(0)) {
            // type returns only the "Scanning" line, so the probe of the silent socket runs apart
            // from the command, and /llm info still answers at once, all within two seconds.
            long start = System.currentTimeMillis();
            assertEquals(List.of("§a§7Scanning http://127.0.0.1:" + silent.getLocalPort() + "..."),
                    type(player, "/llm scan http://127.0.0.1:" + silent.getLocalPort()));
            assertTrue(type(player, "/llm info").contains("§a§eActive instance: §fdefault"));
            assertTrue(System.currentTimeMillis() - start < 2000);
        }
    }

    @Test
    void selectAndDeleteRefuseUnknownIds() {
        ServerPlayer player = configured("openai");
        typeUntil(player, "/llm configure y " + llm("openai") + " m2", "Configured and activated instance 'y'");
        // x was active first, y became active when it was configured, and select switches back to
        // x.
        assertEquals(List.of("§aSwitched to instance 'x'"), type(player, "/llm select x"));
        assertEquals(List.of("§cInstance 'nope' does not exist"), type(player, "/llm select nope"));
        assertEquals(List.of("§aDeleted instance 'x'"), type(player, "/llm delete x"));
        assertFalse(profile(player).getInstances().containsKey("x"));
        // After x is deleted, the active id still names an instance that exists.
        assertTrue(profile(player).getInstances().containsKey(profile(player).getActiveInstanceId()));
        // A second delete of x and a set on it are both refused as unknown.
        assertEquals(List.of("§cInstance 'x' does not exist"), type(player, "/llm delete x"));
        assertEquals(List.of("§cInstance 'x' does not exist"), type(player, "/llm set x prefix hi"));
    }

    @Test
    void setStoresEachValueAndTheReplyShowsPrefixAndColour() {
        ServerPlayer player = configured("openai");
        type(player, "/llm set x temperature 1.5");
        type(player, "/llm set x prompt Answer like a pirate.");
        type(player, "/llm set x timeout 30");
        // The trailing space of "[Bot] " is kept, as the reply below shows.
        type(player, "/llm set x prefix [Bot] ");
        type(player, "/llm set x color gold");
        LLMInstance x = profile(player).getInstance("x");
        assertEquals(1.5, x.getSettings().getTemperature());
        assertEquals("Answer like a pirate.", x.getSystemPrompt());
        assertEquals(30, x.getSettings().getTimeout());
        type(player, "/llm ask colour me");
        // The reply is the prefix, then §6 (the gold colour code), then the echoed text.
        assertEquals("[Bot] §6m1 heard: colour me", await(player, "heard: colour me"));
        type(player, "/llm ask **bold** and __under__ words");
        // **…** becomes §l and __…__ becomes §n, each closed by §r followed by §6 again, because
        // §r also clears the colour.
        assertEquals("[Bot] §6m1 heard: §lbold§r§6 and §nunder§r§6 words", await(player, "words"));
        type(player, "/llm set x color 00ff88");
        type(player, "/llm ask hex me");
        // Hex 00ff88 is written as §x followed by each of the six digits with its own § in front.
        assertEquals("[Bot] §x§0§0§f§f§8§8m1 heard: hex me", await(player, "heard: hex me"));

        // Values out of range are refused by the argument parser (temperature at most 2.0, timeout
        // at least 5), and the stored temperature stays 1.5.
        assertTrue(type(player, "/llm set x temperature 2.5").get(0).startsWith("§cDouble must not be more than 2.0, found 2.5"));
        assertTrue(type(player, "/llm set x timeout 1").get(0).startsWith("§cInteger must not be less than 5, found 1"));
        assertEquals(1.5, x.getSettings().getTemperature());
    }

    @Test
    void apiKeyIsSentWithTheRequests() {
        ServerPlayer player = join(true);
        String url = llm("openai", "sk-right");
        // This StandInLlmServer was started with the key sk-right, so any other key gets HTTP 401.
        typeUntil(player, "/llm configure k " + url + " m1 sk-right", "Configured and activated instance 'k'");
        type(player, "/llm set k apikey sk-wrong");
        type(player, "/llm ask with the wrong key");
        // The error names the full chat URL the instance uses, origin plus /v1/chat/completions.
        await(player, "§cAPI error: HTTP 401 from " + url + "/v1/chat/completions");
        type(player, "/llm set k apikey sk-right");
        type(player, "/llm ask with the right key");
        await(player, "m1 heard: with the right key");
    }

    @Test
    void modelIsSetCompletedAndListed() {
        ServerPlayer player = configured("lmstudio");
        // Completions for model are the cached model names plus the word "list".
        assertEquals(List.of("list", "m1", "m2"), SERVER.suggest(player, "llm set x model ").stream().sorted().toList());
        type(player, "/llm set x model m2");
        type(player, "/llm ask which model");
        await(player, "m2 heard: which model");
        // "list" fetches the models again and gives them as a book, whose text is checked next.
        assertTrue(typeUntil(player, "/llm set x model list", "to select one").contains("§a§aAvailable models: §f2 §7(book given)"));
        assertTrue(bookText(player).endsWith("m1\nm2") || bookText(player).endsWith("m2\nm1"));
    }

    @Test
    void urlIsReprobedForFormatAndModels() {
        ServerPlayer player = configured("openai");
        // Setting a new URL probes it again; the wait ends at the line that reports the models
        // found.
        typeUntil(player, "/llm set x url " + llm("ollama"), "§a §aDetected 2 models on this endpoint");
        LLMInstance x = profile(player).getInstance("x");
        assertEquals(llm("ollama") + "/api/chat", x.getApiUrl());
        assertEquals("ollama", x.getApiFormat());
        type(player, "/llm ask via ollama");
        await(player, "m1 heard: via ollama");
    }

    @Test
    void contextValuesAreCheckedAndGateTheTools() {
        ServerPlayer player = configured("openai");
        // A context value is confirmed with the feature, the value and the instance id.
        assertEquals(List.of("§ainventory set to false for 'x'"), type(player, "/llm set x context inventory false"));
        type(player, "/llm set x context playerdata false");
        assertEquals(List.of("§cValue must be true or false"), type(player, "/llm set x context recipes maybe"));
        // maxrecipes takes whole numbers of 0 or more; -1 and text get different refusals.
        assertEquals(List.of("§cValue must be >= 0"), type(player, "/llm set x context maxrecipes -1"));
        assertEquals(List.of("§cValue must be a number"), type(player, "/llm set x context maxrecipes many"));
        assertEquals(List.of("§cUnknown context feature. Valid: playerdata, inventory, recipes, maxrecipes"),
                type(player, "/llm set x context weather true"));
        // With inventory and player data switched off, replies about those tools carry the
        // disabled markers instead of data.
        type(player, "/llm ask @inventory");
        await(player, "inventory: [Inventory data disabled]");
        type(player, "/llm ask @player_stats");
        await(player, "player_stats: [Player data disabled]");
    }

    @Test
    void infoTestAndAsk() {
        ServerPlayer player = configured("anthropic");
        List<String> info = type(player, "/llm info");
        assertTrue(info.contains("§a§eActive instance: §fx"));
        assertTrue(info.contains("§a§eFormat: §fanthropic"));
        assertTrue(info.contains("§a §7- §fx §7(ANTHROPIC/m1) §a[active]"));

        // The test command's first line names the instance and its URL, and the model is then sent
        // a fixed one-word prompt.
        assertTrue(type(player, "/llm test").get(0).startsWith("§a§7Testing instance 'x' at " + llm("anthropic")));
        await(player, "m1 heard: Reply with exactly one word: OK");

        type(player, "/llm ask @time");
        assertEquals("§7[LLM]§f §7time: Time: 07:00 (Day)", await(player, "time: Time"));
        // The exchange is kept in short-term memory as "role:content" pairs for both the user and
        // the assistant.
        List<String> memory = profile(player).getShortTermMemory().stream().map(m -> m.getRole() + ":" + m.getContent()).toList();
        assertTrue(memory.contains("user:@time"));
        assertTrue(memory.contains("assistant:time: Time: 07:00 (Day)"));
    }

    @Test
    void uploadSendsTheImageWhereTheFormatTakesIt() {
        ServerPlayer player = configured("openai");
        type(player, "/llm upload https://example.com/a.png what is this");
        // openai takes images, so the echo shows the attached-media note in the text and the image
        // part as well.
        await(player, "m1 heard: what is this [Attached media: https://example.com/a.png] (image: https://example.com/a.png)");
        assertEquals(List.of("§cUsage: /llm upload <url> <message>"), type(player, "/llm upload https://example.com/a.png"));

        ServerPlayer other = configured("lmstudio");
        type(other, "/llm upload https://example.com/b.png and this");
        // lmstudio takes no image part, so the reply ends after the attached-media note.
        assertTrue(await(other, "heard: and this").endsWith("m1 heard: and this [Attached media: https://example.com/b.png]"));
    }

    @Test
    void memoryIsSummarisedPastTheTurnLimitAndCleared() {
        ServerPlayer player = configured("lmstudio");
        for (int i = 1; i <= 4; i++) {
            type(player, "/llm ask turn " + i);
            await(player, "m1 heard: turn " + i);
        }
        // Two replies past the limit start one summary, which drops the older five of the ten messages
        type(player, "/llm ask turn 5");
        type(player, "/llm ask turn 6");
        await(player, "m1 heard: turn 6");
        PlayerProfile profile = profile(player);
        long deadline = System.currentTimeMillis() + 5000;
        while (profile.getShortTermMemory().size() != 7 && System.currentTimeMillis() < deadline) Thread.onSpinWait();
        String summary = profile.getLongTermSummary();
        // The summary is the model's echo of the summarising prompt.
        assertTrue(summary.startsWith("m1 heard: Summarize the following conversation"));
        ask(player, "turn 7");
        // Turn 7 adds a question and a reply, so 7 becomes 9.
        assertEquals(9, profile.getShortTermMemory().size());

        // A summary request that fails leaves the memory and the summary as they were
        type(player, "/llm set x url http://127.0.0.1:1");
        ask(player, "turn 8");
        ask(player, "turn 9");
        // With the URL pointing at port 1, memory ends at 11 and the earlier summary is kept.
        assertEquals(11, profile.getShortTermMemory().size());
        assertEquals(summary, profile.getLongTermSummary());
        assertEquals(List.of("§aConversation memory cleared."), type(player, "/llm clearmemory"));
        assertTrue(profile.getShortTermMemory().isEmpty());
    }

    @Test
    void modeSendsTheReplyToTheAskerAloneOrToEveryone() {
        ServerPlayer player = configured("openai");
        ServerPlayer other = join(false);
        // Anything other than PRIVATE or GLOBAL is refused.
        assertEquals(List.of("§cMode must be PRIVATE or GLOBAL"), type(player, "/llm mode loud"));
        ask(player, "private words");
        // The second ask gives any broadcast of the first reply time to reach the other player
        // before the check.
        ask(player, "marker one");
        assertTrue(other.getReceivedMessages().stream().noneMatch(m -> m.contains("heard:")));

        assertEquals(List.of("§aChat mode set to global"), type(player, "/llm mode global"));
        // The mode is stored in upper case even though it was typed in lower case.
        assertEquals("GLOBAL", profile(player).getChatMode());
        ask(player, "public words");
        await(other, "m1 heard: public words");
    }

    @Test
    void globalChatSendsEachChatLineToTheAiWhileOn() {
        ServerPlayer player = configured("openai");
        assertEquals(List.of("§aGlobal LLM chat toggled ON. All chat will be routed to AI."), type(player, "/llm global"));
        // While global chat is on, an ordinary chat line is answered by the model as though it had
        // been asked.
        type(player, "hello everyone");
        await(player, "§7[LLM]§f §7m1 heard: hello everyone");
        assertEquals(List.of("§aGlobal LLM chat toggled OFF. Use /llm ask to query."), type(player, "/llm global"));
        // Once it is off, the line goes out as normal chat, "<name> text".
        assertEquals("<" + player.getScoreboardName() + "> quiet now", type(player, "quiet now").get(0));
        ask(player, "marker two");
        assertTrue(player.getReceivedMessages().stream().noneMatch(m -> m.contains("heard: quiet now")));
    }

    @Test
    void commandsSwitchIsStored() {
        ServerPlayer player = join(true);
        // One toggle from a new profile turns execution off, so it starts enabled.
        assertTrue(type(player, "/llm commands").get(0).startsWith("§aLLM command execution disabled."));
        assertFalse(profile(player).isAllowCommandExecution());
    }

    @Test
    void tabCompletionAndTheConsole() throws Exception {
        ServerPlayer player = configured("openai");
        // suggest takes the line without its leading slash.
        assertEquals(List.of("select", "set"), SERVER.suggest(player, "llm se"));
        assertEquals(List.of("default", "x"), SERVER.suggest(player, "llm select ").stream().sorted().toList());
        // Features are suggested in their declared order, not sorted.
        assertEquals(List.of("playerdata", "inventory", "recipes", "maxrecipes"), SERVER.suggest(player, "llm set x context "));
        assertEquals(List.of("PRIVATE", "GLOBAL"), SERVER.suggest(player, "llm mode "));

        // A console source with no entity and permission level 4; /llm info runs for it and
        // returns 0.
        CommandSourceStack console = new CommandSourceStack(SERVER, null, PermissionSet.forLevel(4));
        assertEquals(0, SERVER.getCommands().getDispatcher().execute("llm info", console));
    }
}
