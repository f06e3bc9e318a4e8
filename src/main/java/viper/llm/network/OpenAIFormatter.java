package viper.llm.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import viper.llm.config.ChatMessage;
import viper.llm.config.LLMInstance;

public class OpenAIFormatter implements ProviderFormatter {

    @Override
    public boolean supportsVision() { return true; }

    @Override
    public String buildRequestBody(LLMInstance instance, String userMessage, List<ChatMessage> history, String mediaUrl) {
        JsonObject body = new JsonObject();
        body.addProperty("model", instance.getModelName());

        JsonArray messages = new JsonArray();
        JsonObject sysMsg = new JsonObject();
        sysMsg.addProperty("role", "system");
        sysMsg.addProperty("content", instance.getSystemPrompt());
        messages.add(sysMsg);

        for (ChatMessage msg : history) {
            JsonObject entry = new JsonObject();
            entry.addProperty("role", msg.getRole());
            entry.addProperty("content", msg.getContent());
            messages.add(entry);
        }

        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");
        if (mediaUrl != null && !mediaUrl.isEmpty()) {
            // Text part and image part
            JsonArray parts = new JsonArray();
            JsonObject textPart = new JsonObject();
            textPart.addProperty("type", "text");
            textPart.addProperty("text", userMessage);
            parts.add(textPart);

            JsonObject imgPart = new JsonObject();
            imgPart.addProperty("type", "image_url");
            JsonObject imgUrl = new JsonObject();
            imgUrl.addProperty("url", mediaUrl);
            imgPart.add("image_url", imgUrl);
            parts.add(imgPart);
            userMsg.add("content", parts);
        } else {
            userMsg.addProperty("content", userMessage);
        }
        messages.add(userMsg);

        body.add("messages", messages);
        body.addProperty("temperature", instance.getSettings().getTemperature());
        body.addProperty("max_tokens", instance.getSettings().getMaxTokens());
        body.addProperty("top_p", instance.getSettings().getTopP());
        return body.toString();
    }

    @Override
    public String parseResponse(String responseBody) {
        try {
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            JsonArray choices = root.getAsJsonArray("choices");
            if (choices != null && choices.size() > 0) {
                JsonObject message = choices.get(0).getAsJsonObject().getAsJsonObject("message");
                if (message != null && message.get("content") != null && !message.get("content").isJsonNull()) {
                    return message.get("content").getAsString();
                }
            }
            return "";
        } catch (Exception e) {
            return "§cError parsing response: " + e.getMessage();
        }
    }
}
