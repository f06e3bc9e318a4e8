/*
 * Turns an LLM instance's settings, earlier chat turns, a new user message and an optional image
 * URL into an Anthropic Messages JSON request body, and pulls the reply text back out.
 * buildRequestBody copies the model and sampling settings and folds the system prompt and every
 * system-role turn into one top-level system string. It keeps the other non-empty turns in their
 * original order and appends the new user turn last. parseResponse joins the text of all content
 * blocks and returns an error string instead of throwing when the body cannot be read.
 */
package viper.llm.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import viper.llm.config.ChatMessage;
import viper.llm.config.LLMInstance;

public class AnthropicFormatter implements ProviderFormatter {

    @Override
    public boolean supportsVision() { return true; }

    @Override
    public String buildRequestBody(LLMInstance instance, String userMessage, List<ChatMessage> history, String mediaUrl) {
        JsonObject body = new JsonObject();
        body.addProperty("model", instance.getModelName());
        body.addProperty("max_tokens", instance.getSettings().getMaxTokens());
        body.addProperty("temperature", instance.getSettings().getTemperature());
        body.addProperty("top_p", instance.getSettings().getTopP());

        // No system role inside messages: the system prompt and system history go to "system"
        StringBuilder system = new StringBuilder();
        if (instance.getSystemPrompt() != null) system.append(instance.getSystemPrompt());

        JsonArray messages = new JsonArray();
        for (ChatMessage msg : history) {
            if ("system".equals(msg.getRole())) {
                // Example: prompt "Be brief" with system turns "A" then "B" gives "Be
                // brief\n\nA\n\nB". With no prompt, the empty builder skips the separator, so the
                // result is "A\n\nB".
                if (system.length() > 0) system.append("\n\n");
                system.append(msg.getContent());
                continue;
            }
            // Empty text is refused by the API
            if (msg.getContent() == null || msg.getContent().isEmpty()) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("role", msg.getRole());
            entry.addProperty("content", msg.getContent());
            messages.add(entry);
        }

        boolean hasMedia = mediaUrl != null && !mediaUrl.isEmpty();
        boolean hasText = userMessage != null && !userMessage.isEmpty();
        // With neither text nor image, no user turn is added, and the array ends with the last
        // kept history turn or is empty.
        if (hasMedia || hasText) {
            JsonObject userMsg = new JsonObject();
            userMsg.addProperty("role", "user");
            if (hasMedia) {
                // The image block is added before the text block, and the image is passed by URL
                // rather than as inline data.
                JsonArray blocks = new JsonArray();
                JsonObject imgBlock = new JsonObject();
                imgBlock.addProperty("type", "image");
                JsonObject source = new JsonObject();
                source.addProperty("type", "url");
                source.addProperty("url", mediaUrl);
                imgBlock.add("source", source);
                blocks.add(imgBlock);

                if (hasText) {
                    JsonObject textBlock = new JsonObject();
                    textBlock.addProperty("type", "text");
                    textBlock.addProperty("text", userMessage);
                    blocks.add(textBlock);
                }
                userMsg.add("content", blocks);
            } else {
                userMsg.addProperty("content", userMessage);
            }
            messages.add(userMsg);
        }

        if (system.length() > 0) body.addProperty("system", system.toString());
        body.add("messages", messages);
        return body.toString();
    }

    @Override
    public String parseResponse(String responseBody) {
        try {
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            StringBuilder text = new StringBuilder();
            JsonArray content = root.getAsJsonArray("content");
            // A missing content array gives an empty string, and blocks without a text field are
            // skipped.
            if (content != null) for (JsonElement e : content) {
                JsonObject block = e.getAsJsonObject();
                if (block.get("text") != null) text.append(block.get("text").getAsString());
            }
            return text.toString();
        } catch (Exception e) {
            // Any failure, including a body that is not a JSON object, returns this red-coloured
            // message instead of throwing, so callers can't assume the result is model text.
            return "§cError parsing response: " + e.getMessage();
        }
    }
}
