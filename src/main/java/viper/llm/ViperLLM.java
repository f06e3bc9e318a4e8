/*
 * Sets up the server side of the mod at startup. It loads the JSON config, creates the profile
 * manager and chat pipeline singletons, and registers the command tree. It also hooks ordinary
 * chat so that messages from players who turned on global chat are passed to the pipeline with
 * their profile.
 */
package viper.llm;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import viper.llm.config.PlayerProfile;
import viper.llm.config.ViperLLMConfig;
import viper.llm.manager.LLMCommandManager;
import viper.llm.manager.PlayerProfileManager;
import viper.llm.pipeline.ChatPipeline;

public class ViperLLM implements ModInitializer {
    public static final String MOD_ID = "viper-llm";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing ViperLLM - server-side LLM bridge");

        // Loaded first so that later reads of ViperLLMConfig.getInstance() see the file's values
        // rather than the built-in defaults. These reads include the defaults a new PlayerProfile
        // copies and the context flags that InstanceSettings inherits.
        ViperLLMConfig.load();
        PlayerProfileManager.getInstance();  // init singleton
        ChatPipeline.getInstance();          // init singleton
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> LLMCommandManager.register(dispatcher));
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            // The manager is handed the sender's current server on every chat message, before the
            // profile lookup.
            PlayerProfileManager.getInstance().setServer(sender.level().getServer());
            PlayerProfile profile = PlayerProfileManager.getInstance().getProfile(sender.getUUID());
            // globalChatToggle starts false in PlayerProfile, so plain chat reaches the pipeline
            // only after a player turns it on; the final null argument is passed for every
            // chat-triggered call.
            if (profile.isGlobalChatToggle())
                ChatPipeline.getInstance().processMessage(sender, sender.level().getServer(), profile, message.signedContent(), null);
        });

        LOGGER.info("ViperLLM initialized successfully");
    }

    /**
     * Builds an identifier in this mod's namespace, so id("config") yields viper-llm:config.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
