/*
 * Turns an LLMInstance, prior chat messages and the new user text into a JSON chat request body,
 * and pulls the reply text back out of the JSON that comes back. buildRequestBody always orders
 * messages as system prompt, then history in list order, then the new user message, and asks for
 * one non-streamed reply. parseResponse accepts either a chat-shaped or a generate-shaped reply.
 */
package viper.llm.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import viper.llm.config.ChatMessage;
import viper.llm.config.LLMInstance;

public class OllamaFormatter implements ProviderFormatter {

    @Override
    public boolean supportsVision() { return true; }

    @Override
    public String buildRequestBody(LLMInstance instance, String userMessage, List<ChatMessage> history, String mediaUrl) {
        JsonObject root = new JsonObject();
        root.addProperty("model", instance.getModelName());
        root.addProperty("temperature", instance.getSettings().getTemperature());
        root.addProperty("top_p", instance.getSettings().getTopP());

        JsonArray messages = new JsonArray();

        // System prompt
        JsonObject sysMsg = new JsonObject();
        sysMsg.addProperty("role", "system");
        sysMsg.addProperty("content", instance.getSystemPrompt());
        messages.add(sysMsg);

        // History
        for (ChatMessage msg : history) {
            JsonObject msgObj = new JsonObject();
            msgObj.addProperty("role", msg.getRole());
            msgObj.addProperty("content", msg.getContent());
            messages.add(msgObj);
        }

        // User message, with the image passed in an images array
        if (mediaUrl != null && !mediaUrl.isEmpty() && supportsVision()) {
            JsonObject userMsg = new JsonObject();
            userMsg.addProperty("role", "user");
            userMsg.addProperty("content", userMessage);

            JsonArray images = new JsonArray();
            images.add(mediaUrl);
            userMsg.add("images", images);
            messages.add(userMsg);
        } else {
            JsonObject userMsg = new JsonObject();
            userMsg.addProperty("role", "user");
            userMsg.addProperty("content", userMessage);
            messages.add(userMsg);
        }

        root.add("messages", messages);
        // With stream set to false the server sends one complete JSON object, which is the shape
        // parseResponse reads.
        root.addProperty("stream", false);
        return root.toString();
    }

    @Override
    public String parseResponse(String response) {
        try {
            // message.content is read first, e.g. {"message":{"content":"Hi"}} gives Hi; otherwise
            // a top-level response field is used, and a body with neither gives an empty string.
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
            if (json.get("message") != null) {
                JsonObject message = json.getAsJsonObject("message");
                if (message.get("content") != null) {
                    return message.get("content").getAsString();
                }
            }
            if (json.get("response") != null) {
                return json.get("response").getAsString();
            }
            return "";
        } catch (Exception e) {
            return "§cError parsing response: " + e.getMessage();
        }
    }
}
