/*
 * Contract for translating one provider's request and response JSON to and from plain strings.
 */
package viper.llm.network;

import java.util.List;

import viper.llm.config.ChatMessage;
import viper.llm.config.LLMInstance;

public interface ProviderFormatter {
    boolean supportsVision();
    String buildRequestBody(LLMInstance instance, String userMessage, List<ChatMessage> history, String mediaUrl);
    String parseResponse(String responseBody);
}
