/*
 * Describes one configured LLM endpoint: its provider, URL, key, model, system prompt, API format,
 * tuning settings and a cached model list. Setting the URL or the key discards the cached list, so
 * a list fetched from the old endpoint or credentials is not reused. Changing the model name keeps
 * the list.
 */
package viper.llm.config;

import java.util.List;

public class LLMInstance {

    private String providerType;
    private String apiUrl;
    private String apiKey;
    private String modelName;
    private String systemPrompt;
    /**
     * Defaults to "openai" for both constructors; no other value is interpreted in this class.
     */
    private String apiFormat = "openai";
    private InstanceSettings settings;
    /**
     * Null means no list is stored, whether it was never set or cleared by a URL or key change.
     */
    private List<String> cachedModels;

    /**
     * Leaves settings and every string except apiFormat null; getSettings returns null until
     * setSettings is called.
     */
    public LLMInstance() {
    }

    public LLMInstance(String providerType, String apiUrl, String apiKey, String modelName, String systemPrompt) {
        this.providerType = providerType;
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.modelName = modelName;
        this.systemPrompt = systemPrompt;
        // Only this constructor creates a fresh InstanceSettings, so instances built with it
        // always carry settings.
        this.settings = new InstanceSettings();
    }

    public String getProviderType() { return providerType; }
    public void setProviderType(String providerType) { this.providerType = providerType; }
    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; this.cachedModels = null; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; this.cachedModels = null; }
    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }
    public String getSystemPrompt() { return systemPrompt; }
    public void setSystemPrompt(String systemPrompt) { this.systemPrompt = systemPrompt; }
    public String getApiFormat() { return apiFormat; }
    public void setApiFormat(String apiFormat) { this.apiFormat = apiFormat; }
    public InstanceSettings getSettings() { return settings; }
    public void setSettings(InstanceSettings settings) { this.settings = settings; }
    public List<String> getCachedModels() { return cachedModels; }
    public void setCachedModels(List<String> models) { this.cachedModels = models; }
}
