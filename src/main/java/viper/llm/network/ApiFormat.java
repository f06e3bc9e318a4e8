package viper.llm.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public enum ApiFormat {
    OPENAI, LMSTUDIO_NATIVE, ANTHROPIC, OLLAMA;

    public static ApiFormat fromString(String s) {
        // Case is ignored; null or unknown names fall back to OPENAI.
        for (ApiFormat f : values()) if (f.name().equalsIgnoreCase(s)) return f;
        return OPENAI;
    }

    /**
     * Auto-detect the API format from a response body.
     * Returns "openai", "lmstudio", "anthropic", or "ollama".
     */
    public static String detectResponseFormat(String responseBody) {
        if (responseBody == null || responseBody.isEmpty()) return "openai";
        try {
            // Any body that is not a JSON object, including arrays and invalid text, throws and is
            // reported as "openai". Checks run in order, so a body with both "output" and
            // "content" arrays is "lmstudio".
            JsonObject root = new JsonParser().parse(responseBody).getAsJsonObject();
            // LM Studio native format: {"output": [...]}
            if (root.has("output") && root.get("output").isJsonArray()) {
                return "lmstudio";
            }
            // Anthropic format: {"content": [...]}
            if (root.has("content") && root.get("content").isJsonArray()) {
                return "anthropic";
            }
            // Ollama format: {"message": {...}}
            if (root.has("message") && root.get("message").isJsonObject()) {
                return "ollama";
            }
            // OpenAI format: {"choices": [...]}
            return "openai";
        } catch (Exception e) {
            return "openai";
        }
    }
}
