package viper.llm.network;

/**
 * OpenAI chat completions (OpenAI, OpenRouter): the same body and reply as LM Studio's
 * OpenAI-compatible endpoint, with images sent as image_url parts.
 */
public class OpenAIFormatter extends LMStudioFormatter {

    @Override
    public boolean supportsVision() { return true; }
}
