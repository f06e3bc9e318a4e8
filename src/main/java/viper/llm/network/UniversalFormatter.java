/*
 * Picks one of four shared formatter instances by API-format name and forwards vision checks,
 * request building and reply parsing to it. Unknown names and null fall back to the OpenAI
 * formatter. The formatters are created once and reused for every call, so they must keep no
 * per-request state.
 */
package viper.llm.network;

import java.util.List;

import viper.llm.config.ChatMessage;
import viper.llm.config.LLMInstance;

public class UniversalFormatter {

    private static final ProviderFormatter OPENAI = new OpenAIFormatter();
    private static final ProviderFormatter ANTHROPIC = new AnthropicFormatter();
    private static final ProviderFormatter OLLAMA = new OllamaFormatter();
    private static final ProviderFormatter LMSTUDIO = new LMStudioFormatter();

    /** The formatter for a format name; any unknown name speaks the OpenAI format. */
    private static ProviderFormatter forFormat(String format) {
        if ("anthropic".equals(format)) return ANTHROPIC;
        if ("ollama".equals(format)) return OLLAMA;
        if ("lmstudio".equals(format)) return LMSTUDIO;
        return OPENAI;
    }

    public static boolean supportsVision(String format) {
        return forFormat(format).supportsVision();
    }

    public static String buildRequest(LLMInstance instance, String userMessage, List<ChatMessage> history, String mediaUrl) {
        // Uses the instance's own configured format. The five-argument overload lets a caller
        // build the request in a different format.
        return buildRequest(instance, userMessage, history, mediaUrl, instance.getApiFormat());
    }

    public static String buildRequest(LLMInstance instance, String userMessage, List<ChatMessage> history, String mediaUrl,
                                      String format) {
        return forFormat(format).buildRequestBody(instance, userMessage, history, mediaUrl);
    }

    public static String parseResponse(String body, String format) {
        return forFormat(format).parseResponse(body);
    }
}
