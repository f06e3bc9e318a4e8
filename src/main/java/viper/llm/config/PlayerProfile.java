/*
 * Keeps one player's state: a map of named LLM instances with the id of the active one, chat and
 * command flags, a short-term message list and a long-term summary. The constructor seeds a
 * "default" instance from the global config, so the config should be loaded before profiles are
 * built. Callers reach the active endpoint through getActiveInstance.
 */
package viper.llm.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerProfile {

    /**
     * Matches the key the constructor inserts, so getActiveInstance is non-null on a freshly built
     * profile.
     */
    private String activeInstanceId = "default";
    private boolean globalChatToggle = false;
    private boolean allowCommandExecution = true;
    private String chatMode = "PRIVATE";
    private Map<String, LLMInstance> instances = new HashMap<>();
    private List<ChatMessage> shortTermMemory = new ArrayList<>();
    private String longTermSummary = "";

    public PlayerProfile() {
        // Default instance built from the config defaults, with empty apiKey
        ViperLLMConfig cfg = ViperLLMConfig.getInstance();
        LLMInstance def = new LLMInstance(cfg.getDefaultProvider(), cfg.getDefaultUrl(), "", cfg.getDefaultModel(), "");
        // Only max tokens, temperature and top-p come from the config; every other
        // InstanceSettings field keeps its class default.
        def.getSettings().setMaxTokens(cfg.getDefaultMaxTokens());
        def.getSettings().setTemperature(cfg.getDefaultTemperature());
        def.getSettings().setTopP(cfg.getDefaultTopP());
        instances.put("default", def);
    }

    public String getActiveInstanceId() { return activeInstanceId; }
    public void setActiveInstanceId(String activeInstanceId) { this.activeInstanceId = activeInstanceId; }
    public boolean isGlobalChatToggle() { return globalChatToggle; }
    public void setGlobalChatToggle(boolean globalChatToggle) { this.globalChatToggle = globalChatToggle; }
    public boolean isAllowCommandExecution() { return allowCommandExecution; }
    public void setAllowCommandExecution(boolean allowCommandExecution) { this.allowCommandExecution = allowCommandExecution; }
    public String getChatMode() { return chatMode; }
    public void setChatMode(String chatMode) { this.chatMode = chatMode; }
    public Map<String, LLMInstance> getInstances() { return instances; }
    public void setInstances(Map<String, LLMInstance> instances) { this.instances = instances; }
    public List<ChatMessage> getShortTermMemory() { return shortTermMemory; }
    public void setShortTermMemory(List<ChatMessage> shortTermMemory) { this.shortTermMemory = shortTermMemory; }
    public String getLongTermSummary() { return longTermSummary; }
    public void setLongTermSummary(String longTermSummary) { this.longTermSummary = longTermSummary; }

    /**
     * Returns null when activeInstanceId names no entry, for example after setActiveInstanceId
     * with an unknown id or after the last instance is removed.
     */
    public LLMInstance getActiveInstance() { return instances.get(activeInstanceId); }
    public LLMInstance getInstance(String id) { return instances.get(id); }
    /**
     * An existing id is overwritten silently.
     */
    public void addInstance(String id, LLMInstance inst) { instances.put(id, inst); }
    public LLMInstance removeInstance(String id) {
        LLMInstance removed = instances.remove(id);
        // When the active instance is removed, the first key of the HashMap's iteration becomes
        // active, and that order is unspecified. If the map is now empty, activeInstanceId keeps
        // the removed id and getActiveInstance returns null.
        if (id.equals(activeInstanceId) && !instances.isEmpty()) {
            activeInstanceId = instances.keySet().iterator().next();
        }
        return removed;
    }

    /**
     * Appends without any trimming; InstanceSettings.memoryTurnLimit is not consulted here.
     */
    public void addMemory(String role, String content) {
        shortTermMemory.add(new ChatMessage(role, content));
    }

    public void clearMemory() { shortTermMemory.clear(); }
}
