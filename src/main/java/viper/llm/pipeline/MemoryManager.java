/*
 * Keeps each player's conversation memory bounded by folding its older half into a long-term
 * summary written by the same model. Callers append messages, call checkAndCompact, and read
 * getContextMessages, which puts the summary in front of the remaining short-term messages. The
 * summarizing set is shared across threads and allows at most one pending summary request per
 * profile.
 */
package viper.llm.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import viper.llm.ViperLLM;
import viper.llm.config.ChatMessage;
import viper.llm.config.LLMInstance;
import viper.llm.config.PlayerProfile;
import viper.llm.network.LLMHttpClient;

public class MemoryManager {
    private static final MemoryManager INSTANCE = new MemoryManager();
    // Profiles whose summary request is still in flight
    private final Set<PlayerProfile> summarizing = ConcurrentHashMap.newKeySet();

    private MemoryManager() {}

    public static MemoryManager getInstance() { return INSTANCE; }

    public void appendMessage(PlayerProfile profile, String role, String content) {
        profile.addMemory(role, content);
    }

    public void checkAndCompact(PlayerProfile profile) {
        LLMInstance active = profile.getActiveInstance();
        if (active == null) return;
        int limit = active.getSettings().getMemoryTurnLimit();
        List<ChatMessage> memory = profile.getShortTermMemory();
        // Compaction starts at twice the turn limit, e.g. a limit of 10 triggers at 20 messages;
        // add returns false when this profile already has a pending summary, so no second request
        // is sent.
        if (memory.size() < limit * 2 || !summarizing.add(profile)) return;
        triggerSummary(profile);
    }

    private void triggerSummary(PlayerProfile profile) {
        LLMInstance active = profile.getActiveInstance();
        if (active == null) return;

        StringBuilder prompt = new StringBuilder();
        prompt.append("Summarize the following conversation into a concise paragraph that captures ");
        prompt.append("the user's interests, preferences, and style. Keep it under 200 words.\n\n");

        List<ChatMessage> memory = profile.getShortTermMemory();
        // Integer division picks the older part: with 21 messages half is 10, so entries 0-9 are
        // summarized and 10-20 stay.
        int half = memory.size() / 2;
        List<ChatMessage> oldHalf = new ArrayList<>(memory.subList(0, half));

        for (ChatMessage msg : oldHalf) {
            prompt.append(msg.getRole()).append(": ").append(msg.getContent()).append("\n");
        }

        if (profile.getLongTermSummary() != null && !profile.getLongTermSummary().isEmpty()) {
            prompt.append("\nPrevious summary: ").append(profile.getLongTermSummary());
        }

        // A separate instance reuses the active endpoint, key and model but swaps in a summarizer
        // system prompt; the request carries no history and no media.
        LLMInstance summaryInstance = new LLMInstance(
            active.getProviderType(), active.getApiUrl(), active.getApiKey(),
            active.getModelName(), "You are a conversation summarizer. Output only the summary, nothing else."
        );
        summaryInstance.setApiFormat(active.getApiFormat());

        // The profile leaves summarizing however the future completes, so a failed attempt can be
        // retried by a later check.
        LLMHttpClient.getInstance().sendMessage(summaryInstance, prompt.toString(), List.of(), null)
            .thenAccept(summary -> {
                // Blank output or a §c-prefixed error string, the form parseResponse returns on
                // failure, leaves memory untouched.
                if (summary.isBlank() || summary.startsWith("\u00a7c")) {
                    ViperLLM.LOGGER.warn("Memory summary failed: {}", summary);
                    return;
                }
                profile.setLongTermSummary(summary);
                // The tail is copied before clear() because a subList is a view of memory; its
                // upper bound is the size at callback time, so messages appended while the request
                // ran are kept.
                List<ChatMessage> remaining = new ArrayList<>(memory.subList(half, memory.size()));
                profile.getShortTermMemory().clear();
                profile.getShortTermMemory().addAll(remaining);
            })
            .whenComplete((done, error) -> summarizing.remove(profile));
    }

    public List<ChatMessage> getContextMessages(PlayerProfile profile) {
        List<ChatMessage> context = new ArrayList<>();
        if (profile.getLongTermSummary() != null && !profile.getLongTermSummary().isEmpty()) {
            context.add(new ChatMessage("system", "Conversation summary: " + profile.getLongTermSummary()));
        }
        context.addAll(profile.getShortTermMemory());
        return context;
    }
}
