/*
 * Holds the per-instance generation and display settings. Plain fields carry their own defaults,
 * while the four context fields are nullable wrappers. A null wrapper defers to the global
 * ViperLLMConfig at the moment it is read, so a later change to the global config reaches every
 * instance that set no override.
 */
package viper.llm.config;

public class InstanceSettings {

    private double temperature = 0.7;
    private int maxTokens = 500;
    private double topP = 1.0;
    /**
     * Both strings use Minecraft legacy § formatting codes and are stored as-is.
     */
    private String chatPrefix = "§7[LLM]§f ";
    private String responseColor = "§7";
    private int memoryTurnLimit = 5;
    private int timeout = 0;

    // Nullable Boolean overrides — null = inherit from ViperLLMConfig
    private Boolean contextPlayerData;
    private Boolean contextInventory;
    private Boolean contextRecipes;
    private Integer contextMaxRecipes;

    public double getTemperature() { return temperature; }
    public void setTemperature(double temperature) { this.temperature = temperature; }
    public int getMaxTokens() { return maxTokens; }
    public void setMaxTokens(int maxTokens) { this.maxTokens = maxTokens; }
    public double getTopP() { return topP; }
    public void setTopP(double topP) { this.topP = topP; }
    public String getChatPrefix() { return chatPrefix; }
    public void setChatPrefix(String chatPrefix) { this.chatPrefix = chatPrefix; }
    public String getResponseColor() { return responseColor; }
    public void setResponseColor(String responseColor) { this.responseColor = responseColor; }
    public int getMemoryTurnLimit() { return memoryTurnLimit; }
    public void setMemoryTurnLimit(int memoryTurnLimit) { this.memoryTurnLimit = memoryTurnLimit; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }

    // Context overrides — null means inherit from ViperLLMConfig
    public boolean isContextPlayerData() {
        // Resolved on every call rather than cached. With the field null and the global flag true
        // this returns true; after setContextPlayerData(false) it returns false whatever the
        // global value is.
        return contextPlayerData != null ? contextPlayerData : ViperLLMConfig.getInstance().isContextPlayerData();
    }

    /**
     * Passing null clears the override and restores inheritance from the global config; the same
     * holds for the three setters below.
     */
    public void setContextPlayerData(Boolean value) {
        this.contextPlayerData = value;
    }

    public boolean isContextInventory() {
        return contextInventory != null ? contextInventory : ViperLLMConfig.getInstance().isContextInventory();
    }

    public void setContextInventory(Boolean value) {
        this.contextInventory = value;
    }

    public boolean isContextRecipes() {
        return contextRecipes != null ? contextRecipes : ViperLLMConfig.getInstance().isContextRecipes();
    }

    public void setContextRecipes(Boolean value) {
        this.contextRecipes = value;
    }

    public int getContextMaxRecipes() {
        // The Integer override is unboxed only when non-null; while it is null the global
        // contextMaxRecipes is returned, 300 unless the config file changes it.
        return contextMaxRecipes != null ? contextMaxRecipes : ViperLLMConfig.getInstance().getContextMaxRecipes();
    }

    public void setContextMaxRecipes(Integer value) {
        this.contextMaxRecipes = value;
    }
}
