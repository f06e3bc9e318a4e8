// Stand-in for Brigadier's SuggestionsBuilder: collects the suggestions a provider makes for the partial word.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder suggest(String text) {
        result.add(new Suggestion(text));
        return this;
    }

    /**
     * There is no sorting or deduplication here, unlike Brigadier.
     */
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(new Suggestions(new ArrayList<>(result))); }
}
