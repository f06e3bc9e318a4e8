package viper.llm;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import stubs.llm.StandInLlmServer;
import stubs.server.StandInServer;
import viper.llm.config.PlayerProfile;
import viper.llm.manager.PlayerProfileManager;

/** The mod loaded into the stand-in server as the server loads it, and stand-in LLM servers to talk to. */
public final class TestServer {
    /**
     * Started once when the class loads and shared by every test that uses it.
     */
    public static final StandInServer SERVER = start();
    private static final Map<String, StandInLlmServer> LLMS = new HashMap<>();
    private static int joined;

    private TestServer() {}

    public static StandInServer start() {
        try {
            StandInServer server = new StandInServer();
            server.loadMods();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The origin of a stand-in LLM server of that format with models m1 and m2 (and the key, if given). */
    public static synchronized String llm(String format, String key) {
        // Keyed by format plus key. A null key concatenates as "null", so llm("openai") and
        // llm("openai", null) share one server. Port 0 lets the system pick a free port.
        StandInLlmServer llm = LLMS.computeIfAbsent(format + key, k -> {
            try {
                return StandInLlmServer.start(format, 0, List.of("m1", "m2"), key);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return "http://127.0.0.1:" + llm.port();
    }

    public static String llm(String format) { return llm(format, null); }

    /** A player name not used by an earlier run, whose profile on disk would carry over. */
    public static synchronized String freshName() {
        // The millis in base 36 keep names apart across runs. The counter keeps apart names made
        // in the same millisecond.
        return "P" + Long.toString(System.currentTimeMillis(), 36) + "_" + (++joined);
    }

    public static ServerPlayer join(boolean operator) {
        return SERVER.addPlayer(freshName(), operator);
    }

    /** An operator whose active instance "x" talks to a stand-in LLM server of that format, model m1. */
    public static ServerPlayer configured(String format) {
        return configured(SERVER.addPlayer(freshName(), true), format);
    }

    public static ServerPlayer configured(ServerPlayer player, String format) {
        typeUntil(player, "/llm configure x " + llm(format) + " m1", "Configured and activated instance 'x'");
        return player;
    }

    /** Types a line as the player, on the player's server, and returns the messages the player got while it ran. */
    public static List<String> type(ServerPlayer player, String line) {
        List<String> seen = player.getReceivedMessages();
        int before = seen.size();
        ((StandInServer) player.level().getServer()).type(player, line);
        // Copied because subList is a view of the live message list, which keeps growing.
        return new ArrayList<>(seen.subList(before, seen.size()));
    }

    /** Types a command that answers after its endpoint probe, and returns the messages up to the one that contains the text. */
    public static List<String> typeUntil(ServerPlayer player, String line, String text) {
        List<String> seen = player.getReceivedMessages();
        int before = seen.size();
        type(player, line);
        // 200 polls of 50 ms bound the wait at about ten seconds.
        for (int i = 0; i < 200; i++) {
            // The returned list ends with the matching message.
            for (int j = before; j < seen.size(); j++) if (seen.get(j).contains(text)) return new ArrayList<>(seen.subList(before, j + 1));
            sleep();
        }
        // fail throws, so the return only satisfies the return type.
        return fail("no message containing '" + text + "' in " + seen.subList(before, seen.size()));
    }

    /** Asks the active instance, and waits for the reply in chat. */
    public static String ask(ServerPlayer player, String question) {
        List<String> seen = typeUntil(player, "/llm ask " + question, "[LLM]");
        return seen.get(seen.size() - 1);
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for a message to the player that contains the text, and returns it. */
    public static String await(ServerPlayer player, String text) {
        for (int i = 0; i < 200; i++) {
            // Scans every message the player has, including ones sent before the call.
            for (String message : player.getReceivedMessages()) if (message.contains(text)) return message;
            sleep();
        }
        return fail("no message containing '" + text + "' in " + player.getReceivedMessages());
    }

    public static PlayerProfile profile(ServerPlayer player) {
        return PlayerProfileManager.getInstance().getProfile(player.getUUID());
    }
}
