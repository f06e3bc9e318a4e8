/*
 * Builds an OpenAI-style chat request body for an LLM instance and extracts the reply text from a
 * response. The messages array holds the system prompt, then the history in order, then the
 * current user message, followed by temperature, max_tokens and top_p from the instance settings.
 * parseResponse reads the first entry of a top-level output array, and otherwise the first
 * choice's message content. It returns an empty string when neither holds text, and a §c message
 * when parsing throws.
 */
package viper.llm.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import viper.llm.config.ChatMessage;
import viper.llm.config.LLMInstance;

public class LMStudioFormatter implements ProviderFormatter {
    @Override
    public String buildRequestBody(LLMInstance instance, String userMessage, List<ChatMessage> history, String mediaUrl) {
        JsonObject body = new JsonObject();
        body.addProperty("model", instance.getModelName());
        
        JsonArray messages = new JsonArray();
        // The system prompt is always added as the first message, whatever its value.
        JsonObject sysMsg = new JsonObject();
        sysMsg.addProperty("role", "system");
        sysMsg.addProperty("content", instance.getSystemPrompt());
        messages.add(sysMsg);
        
        // History entries are copied with role and content as stored, in list order, with no
        // trimming or limit; an empty list yields only the system and user messages.
        for (ChatMessage msg : history) {
            JsonObject entry = new JsonObject();
            entry.addProperty("role", msg.getRole());
            entry.addProperty("content", msg.getContent());
            messages.add(entry);
        }
        
        if (mediaUrl != null && !mediaUrl.isEmpty() && supportsVision()) {
            JsonObject userMsg = new JsonObject();
            userMsg.addProperty("role", "user");
            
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
            messages.add(userMsg);
        } else {
            // On the text-only path, the user turn carries a plain content string rather than an
            // array of parts.
            JsonObject userMsg = new JsonObject();
            userMsg.addProperty("role", "user");
            userMsg.addProperty("content", userMessage);
            messages.add(userMsg);
        }
        
        body.add("messages", messages);
        // The sampling settings are sent on every request with whatever values the settings object
        // holds.
        body.addProperty("temperature", instance.getSettings().getTemperature());
        body.addProperty("max_tokens", instance.getSettings().getMaxTokens());
        body.addProperty("top_p", instance.getSettings().getTopP());
        
        return body.toString();
    }

    @Override
    public String parseResponse(String responseBody) {
        try {
            // Anything other than a JSON object at the top, an empty body included, throws here
            // and ends in the error message below.
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            // LMStudio native format: top-level "output" array with objects containing "content"
            if (root.get("output") != null && root.getAsJsonArray("output").size() > 0) {
                // Only the first output element is read. Example: {'output':[{'content':'Hi'}]}
                // returns Hi.
                JsonObject first = root.getAsJsonArray("output").get(0).getAsJsonObject();
                if (first.get("content") != null) {
                    return first.get("content").getAsString();
                }
            }
            // Fallback: OpenAI-compatible format
            if (root.get("choices") != null) {
                JsonArray choices = root.getAsJsonArray("choices");
                if (choices.size() > 0) {
                    // Example: {'choices':[{'message':{'content':'Hello'}}]} returns Hello; an
                    // empty choices array falls through to the empty result.
                    JsonObject first = choices.get(0).getAsJsonObject();
                    if (first.get("message") != null && first.getAsJsonObject("message").get("content") != null) {
                        return first.getAsJsonObject("message").get("content").getAsString();
                    }
                }
            }
            // An empty string means the JSON parsed but carried no reply text; sendMessage treats
            // a blank reply as failure.
            return "";
        } catch (Exception e) {
            // The §c prefix matches the error marker that LLMHttpClient checks, so a parse failure
            // is never accepted as a reply.
            return "§cError parsing response: " + e.getMessage();
        }
    }

    @Override
    public boolean supportsVision() {
        // This formatter reports no image input, and buildRequestBody checks it before adding an
        // image part.
        return false;
    }
}
