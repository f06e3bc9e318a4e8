/*
 * Acts as the global configuration singleton, backed by config/viperllm.json relative to the
 * working directory. load either replaces INSTANCE with the parsed file or writes the built-in
 * defaults when no file exists. A parse or read failure moves the file to viperllm.json.bak,
 * resets to defaults and rewrites it. save serializes whatever INSTANCE currently holds, and the
 * getters expose read-only values to profiles and instance settings.
 */
package viper.llm.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import viper.llm.ViperLLM;

public class ViperLLMConfig {

    private static final Path CONFIG_PATH = Paths.get("config", "viperllm.json");
    /**
     * Starts as the built-in defaults, so getInstance is non-null even before load runs.
     */
    private static ViperLLMConfig INSTANCE = new ViperLLMConfig();

    private int defaultMaxTokens = 500;
    private double defaultTemperature = 0.7;
    private double defaultTopP = 1.0;
    private String defaultProvider = "OPENROUTER";
    private String defaultModel = "google/gemma-4-31b-it:free";
    private String defaultUrl = "https://openrouter.ai/api/v1/chat/completions";
    /**
     * Empty by default; PlayerProfile's default instance does not read this value.
     */
    private String defaultApiKey = "";
    private boolean debug = false;

    // Context injection toggles
    private boolean contextPlayerData = true;
    private boolean contextInventory = true;
    private boolean contextRecipes = true;
    /**
     * Global fallback used by InstanceSettings when an instance has no contextMaxRecipes override.
     */
    private int contextMaxRecipes = 300;

    // Command execution
    private boolean allowCommandExecution = true;

    // Private network scanning protection
    private boolean allowPrivateNetworkScanning = false;
    /**
     * Two separate switches are kept: one for all players and one for operators.
     */
    private boolean allowPrivateNetworkScanningForOperators = true;

    // find_block tool: scan radius in blocks
    private int findBlockRadius = 16;

    public static ViperLLMConfig getInstance() {
        return INSTANCE;
    }

    public static void load() {
        try {
            if (Files.exists(CONFIG_PATH)) {
                String json = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
                Gson gson = new GsonBuilder().create();
                // Gson builds the object through the implicit no-arg constructor, so keys absent
                // from the JSON keep their field initializer values.
                ViperLLMConfig cfg = gson.fromJson(json, ViperLLMConfig.class);
                // Gson returns null for empty input, in which case the current INSTANCE is kept.
                if (cfg != null) INSTANCE = cfg;
                ViperLLM.LOGGER.info("Loaded config from {}", CONFIG_PATH.toAbsolutePath());
            } else {
                // The directory is created first because save writes the file without creating
                // parents.
                Files.createDirectories(CONFIG_PATH.getParent());
                save();
                ViperLLM.LOGGER.info("Created default config at {}", CONFIG_PATH.toAbsolutePath());
            }
        } catch (Exception e) {
            // Any exception lands here, including I/O errors while reading or creating the
            // directory, not only malformed JSON.
            ViperLLM.LOGGER.warn("Failed to parse config, backing up and using defaults", e);
            try {
                Path bak = CONFIG_PATH.resolveSibling("viperllm.json.bak");
                // An existing .bak is overwritten; if the config file cannot be moved, the failure
                // is logged and the reset still proceeds.
                Files.move(CONFIG_PATH, bak, StandardCopyOption.REPLACE_EXISTING);
                ViperLLM.LOGGER.info("Backed up broken config to {}", bak.toAbsolutePath());
            } catch (IOException ex) {
                ViperLLM.LOGGER.error("Could not backup broken config", ex);
            }
            // Replaces INSTANCE with fresh defaults, and save then writes them over the config
            // path.
            INSTANCE = new ViperLLMConfig();
            save();
        }
    }

    public static void save() {
        try {
            // Pretty-printed output, while load uses a plain Gson because the formatting does not
            // affect parsing.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String json = gson.toJson(INSTANCE);
            // With no open options, writeString creates or truncates the file; I/O failures are
            // only logged, so the in-memory config still stands.
            Files.writeString(CONFIG_PATH, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            ViperLLM.LOGGER.error("Failed to save config", e);
        }
    }

    public int getDefaultMaxTokens() { return defaultMaxTokens; }
    public double getDefaultTemperature() { return defaultTemperature; }
    public double getDefaultTopP() { return defaultTopP; }
    public String getDefaultProvider() { return defaultProvider; }
    public String getDefaultModel() { return defaultModel; }
    public String getDefaultUrl() { return defaultUrl; }
    public boolean isDebug() { return debug; }
    public String getDefaultApiKey() { return defaultApiKey; }
    public boolean isContextPlayerData() { return contextPlayerData; }
    public boolean isContextInventory() { return contextInventory; }
    public boolean isContextRecipes() { return contextRecipes; }
    public int getContextMaxRecipes() { return contextMaxRecipes; }
    public boolean isAllowCommandExecution() { return allowCommandExecution; }
    public boolean isAllowPrivateNetworkScanning() { return allowPrivateNetworkScanning; }
    public boolean isAllowPrivateNetworkScanningForOperators() { return allowPrivateNetworkScanningForOperators; }
    public int getFindBlockRadius() { return findBlockRadius; }
}
