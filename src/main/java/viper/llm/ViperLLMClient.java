/*
 * Client entry point that deliberately performs no work, as its comment states.
 */
package viper.llm;

import net.fabricmc.api.ClientModInitializer;

public class ViperLLMClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // No client-side initialization needed
    }
}
