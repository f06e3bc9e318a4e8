/*
 * Builds request bodies with UniversalFormatter.buildRequest for each format from the same
 * instance, history, question and image URL, then reads JSON fields back to check where the system
 * prompt, history and image go. Each test also feeds parseResponse a reply in that format's shape,
 * and some also check supportsVision or the error text for bodies that cannot be parsed.
 */
package viper.llm.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

import viper.llm.config.ChatMessage;
import viper.llm.config.LLMInstance;

class UniversalFormatterTest {

    private static final String IMAGE = "https://example.com/cat.png";
    /**
     * The history holds a system summary and an empty assistant message, so the tests can see
     * which formats keep or drop each.
     */
    private static final List<ChatMessage> HISTORY = List.of(
            new ChatMessage("system", "Conversation summary: likes caves"),
            new ChatMessage("user", "hi"),
            new ChatMessage("assistant", ""),
            new ChatMessage("assistant", "hello"));

    private static JsonObject build(String format) {
        // The format set on the next line decides the body's shape; the provider name and URL
        // given here are the same for every format.
        LLMInstance instance = new LLMInstance("OPENAI", "http://127.0.0.1:1/v1/chat/completions", "", "m1", "Be brief.");
        instance.setApiFormat(format);
        instance.getSettings().setTemperature(0.3);
        return JsonParser.parseString(UniversalFormatter.buildRequest(instance, "what is this", HISTORY, IMAGE)).getAsJsonObject();
    }

    private static JsonObject last(JsonObject body) {
        JsonArray messages = body.getAsJsonArray("messages");
        return messages.get(messages.size() - 1).getAsJsonObject();
    }

    @Test
    void openaiSendsImagePartAndReadsFirstChoice() {
        JsonObject body = build("openai");
        assertEquals("m1", body.get("model").getAsString());
        assertEquals(0.3, body.get("temperature").getAsDouble());
        // No maximum is set on the instance, so 500 is the value used.
        assertEquals(500, body.get("max_tokens").getAsInt());
        JsonArray messages = body.getAsJsonArray("messages");
        assertEquals("Be brief.", messages.get(0).getAsJsonObject().get("content").getAsString());
        // Six messages: the instance's system prompt, all four history messages including the
        // empty one, and the question.
        assertEquals(6, messages.size());
        JsonArray parts = last(body).getAsJsonArray("content");
        assertEquals("what is this", parts.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals(IMAGE, parts.get(1).getAsJsonObject().getAsJsonObject("image_url").get("url").getAsString());
        assertTrue(UniversalFormatter.supportsVision("openai"));
        assertEquals("a cat", UniversalFormatter.parseResponse(
                "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"a cat\"}}]}", "openai"));
        assertTrue(UniversalFormatter.parseResponse("not json", "openai").startsWith("§cError parsing response: "));
    }

    @Test
    void anthropicMovesSystemOutAndDropsEmptyMessages() {
        JsonObject body = build("anthropic");
        // The system prompt and the summary are joined with a blank line into the top-level
        // "system" field.
        assertEquals("Be brief.\n\nConversation summary: likes caves", body.get("system").getAsString());
        JsonArray messages = body.getAsJsonArray("messages");
        // Three messages are left: "hi", "hello" and the question; the empty assistant message is
        // dropped.
        assertEquals(3, messages.size());
        messages.forEach(m -> assertFalse(m.getAsJsonObject().get("role").getAsString().equals("system")));
        JsonArray blocks = last(body).getAsJsonArray("content");
        // The image block, with a url source, comes before the text block.
        JsonObject source = blocks.get(0).getAsJsonObject().getAsJsonObject("source");
        assertEquals("url", source.get("type").getAsString());
        assertEquals(IMAGE, source.get("url").getAsString());
        assertEquals("what is this", blocks.get(1).getAsJsonObject().get("text").getAsString());
        assertEquals(500, body.get("max_tokens").getAsInt());
        assertEquals("a cat", UniversalFormatter.parseResponse(
                "{\"content\":[{\"type\":\"text\",\"text\":\"a \"},{\"type\":\"text\",\"text\":\"cat\"}]}", "anthropic"));
        assertTrue(UniversalFormatter.parseResponse("[", "anthropic").startsWith("§cError parsing response: "));
    }

    @Test
    void ollamaSendsImagesArrayAndReadsMessage() {
        JsonObject body = build("ollama");
        // stream is set to false, so one whole JSON reply is expected.
        assertFalse(body.get("stream").getAsBoolean());
        assertEquals("what is this", last(body).get("content").getAsString());
        assertEquals(IMAGE, last(body).getAsJsonArray("images").get(0).getAsString());
        assertEquals("a cat", UniversalFormatter.parseResponse(
                "{\"message\":{\"role\":\"assistant\",\"content\":\"a cat\"},\"done\":true}", "ollama"));
    }

    @Test
    void lmstudioSendsNoImageAndReadsOutput() {
        JsonObject body = build("lmstudio");
        assertFalse(UniversalFormatter.supportsVision("lmstudio"));
        assertEquals("what is this", last(body).get("content").getAsString());
        // The image URL appears nowhere in the body, not only not in the last message.
        assertFalse(body.toString().contains(IMAGE));
        assertEquals("a cat", UniversalFormatter.parseResponse(
                "{\"output\":[{\"type\":\"message\",\"content\":\"a cat\"}]}", "lmstudio"));
    }
}
