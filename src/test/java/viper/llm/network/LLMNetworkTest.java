/*
 * Calls the network layer directly, without a game server: EndpointDetector.detect probes a
 * StandInLlmServer, and LLMHttpClient.sendMessage sends an LLMInstance's request and returns a
 * CompletableFuture of the reply text. Each test starts its own server on a free port and stops it
 * in finally. The assertions cover each format's path, many replies at once, recovery from a wrong
 * path and the API key.
 */
package viper.llm.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.llm.StandInLlmServer;
import viper.llm.config.ChatMessage;
import viper.llm.config.LLMInstance;

class LLMNetworkTest {

    /**
     * Blocks on the reply with a single system message as history and no image.
     */
    private static String send(LLMInstance instance, String message) {
        return LLMHttpClient.getInstance()
                .sendMessage(instance, message, List.of(new ChatMessage("system", "rules")), null).join();
    }

    @ParameterizedTest
    @CsvSource({
        "openai, /v1/chat/completions",
        "anthropic, /v1/messages",
        "ollama, /api/chat",
        "lmstudio, /api/v1/chat",
    })
    void detectsEachFormatAndGetsItsReply(String format, String path) throws Exception {
        StandInLlmServer llm = StandInLlmServer.start(format, 0, List.of("m1", "m2"), null);
        try {
            String origin = "http://127.0.0.1:" + llm.port();
            EndpointDetector.ProbeResult probe = EndpointDetector.detect(origin);
            assertNotNull(probe);
            assertEquals(origin + path, probe.url);
            assertEquals(format, probe.format);
            assertEquals(List.of("m1", "m2"), probe.models.stream().sorted().toList());

            LLMInstance instance = new LLMInstance(format.toUpperCase(), probe.url, "", "m2", "Be brief.");
            instance.setApiFormat(probe.format);
            // The request uses model m2, so the echoed reply begins with m2.
            assertEquals("m2 heard: where am I", send(instance, "where am I"));
        } finally {
            llm.stop();
        }
    }

    @Test
    void manyRequestsAtOnceAllGetTheirReply() throws Exception {
        StandInLlmServer llm = StandInLlmServer.start("openai", 0, List.of("m1"), null);
        try {
            LLMInstance instance = new LLMInstance("OPENAI", "http://127.0.0.1:" + llm.port() + "/v1/chat/completions", "", "m1", "");
            // Eight requests are started before any is awaited, and each future must carry the
            // reply to its own question.
            List<CompletableFuture<String>> replies = IntStream.range(0, 8)
                    .mapToObj(i -> LLMHttpClient.getInstance().sendMessage(instance, "question " + i, List.of(), null)).toList();
            for (int i = 0; i < 8; i++) assertEquals("m1 heard: question " + i, replies.get(i).get(10, TimeUnit.SECONDS));
        } finally {
            llm.stop();
        }
    }

    @Test
    void wrongPathFindsAndKeepsTheWorkingEndpoint() throws Exception {
        StandInLlmServer llm = StandInLlmServer.start("ollama", 0, List.of("m1"), null);
        try {
            String origin = "http://127.0.0.1:" + llm.port();
            LLMInstance instance = new LLMInstance("OPENAI", origin + "/wrong/path", "", "m1", "");
            // The reply arrives although the path was wrong, and the instance afterwards holds the
            // detected /api/chat URL and the ollama format.
            assertEquals("m1 heard: hi", send(instance, "hi"));
            assertEquals(origin + "/api/chat", instance.getApiUrl());
            assertEquals("ollama", instance.getApiFormat());
        } finally {
            llm.stop();
        }
    }

    @Test
    void apiKeyIsSentAndAMissingOneIsRefused() throws Exception {
        StandInLlmServer llm = StandInLlmServer.start("anthropic", 0, List.of("m1"), "sk-test");
        try {
            String url = "http://127.0.0.1:" + llm.port() + "/v1/messages";
            LLMInstance instance = new LLMInstance("ANTHROPIC", url, "", "m1", "");
            instance.setApiFormat("anthropic");
            // Without a key, the failure comes back as reply text naming the status and URL, not
            // as an exception.
            assertEquals("§cAPI error: HTTP 401 from " + url, send(instance, "hi"));
            instance.setApiKey("sk-test");
            assertEquals("m1 heard: hi", send(instance, "hi"));
            // detect also accepts a full URL with a key and reports the anthropic format.
            assertTrue(EndpointDetector.detect(url, "sk-test").format.equals("anthropic"));
        } finally {
            llm.stop();
        }
    }
}
