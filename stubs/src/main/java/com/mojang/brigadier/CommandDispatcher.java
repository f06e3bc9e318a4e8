// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses, executes and suggests.
package com.mojang.brigadier;

import com.mojang.brigadier.ParseResults.Parsed;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public CommandDispatcher() {}

    /**
     * Stores the builder as given and returns it. Brigadier instead builds a LiteralCommandNode,
     * merges it into the root and returns that node.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ParseResults<S> parse = parse(input, source);
        if (parse.consumed() && parse.last().getCommand() != null)
            return parse.last().getCommand().run(new CommandContext<>(source, parse.arguments(parse.path.size())));
        if (parse.error != null) throw parse.error;
        int cursor = parse.cursor();
        if (parse.path.isEmpty() || input.substring(cursor).isBlank())
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        throw new CommandSyntaxException("Incorrect argument for command", input, Math.min(cursor + 1, input.length()));
    }

    public ParseResults<S> parse(String input, S source) {
        return walk(roots, input, source, 0, List.of());
    }

    /** Matches the children at {@code cursor} (a word start); returns the best path found below. */
    private ParseResults<S> walk(List<ArgumentBuilder<S, ?>> children, String input, S source, int cursor, List<Parsed<S>> path) {
        int space = input.indexOf(' ', cursor);
        String word = input.substring(cursor, space < 0 ? input.length() : space);
        List<ParseResults<S>> candidates = new ArrayList<>();
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S, ?> child : children)   // literals first
            if (child instanceof LiteralArgumentBuilder<?> lit && visible(child, source) && lit.getLiteral().equals(word))
                candidates.add(descend(child, input, source, cursor + word.length(), null, path));
        for (ArgumentBuilder<S, ?> child : children) {
            if (!(child instanceof RequiredArgumentBuilder<?, ?> arg) || !visible(child, source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            try {
                Object value = arg.getType().parse(reader);
                if (reader.getCursor() == cursor || reader.canRead() && reader.peek() != ' ') continue;
                candidates.add(descend(child, input, source, reader.getCursor(), value, path));
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        if (candidates.isEmpty()) return new ParseResults<>(input, source, path, error);
        return candidates.stream().min(Comparator.<ParseResults<S>>comparingInt(r ->
                !r.consumed() ? 2 : r.last().getCommand() == null ? 1 : 0).thenComparingInt(r -> -r.cursor())).get();
    }

    private ParseResults<S> descend(ArgumentBuilder<S, ?> node, String input, S source, int end, Object value, List<Parsed<S>> path) {
        List<Parsed<S>> next = new ArrayList<>(path);
        next.add(new Parsed<>(node, end, value));
        if (end + 1 < input.length()) return walk(node.getArguments(), input, source, end + 1, next);
        return new ParseResults<>(input, source, next, null);
    }

    private boolean visible(ArgumentBuilder<S, ?> node, S source) {
        return node.getRequirement().test(source);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.input;
        List<ArgumentBuilder<S, ?>> children = roots;
        int start = 0, count = 0;
        for (Parsed<S> p : parse.path) {           // parent = last node ending before the cursor
            if (p.end() >= input.length()) break;
            children = p.node().getArguments();
            start = p.end() + 1;
            count++;
        }
        String partial = input.substring(start).toLowerCase(Locale.ROOT);
        CommandContext<S> context = new CommandContext<>(parse.source, parse.arguments(count));
        Set<String> texts = new LinkedHashSet<>();
        for (ArgumentBuilder<S, ?> child : children) {
            if (!visible(child, parse.source)) continue;
            if (child instanceof LiteralArgumentBuilder<?> lit) texts.add(lit.getLiteral());
            else if (child instanceof RequiredArgumentBuilder<?, ?> arg && arg.getSuggestionsProvider() != null) {
                @SuppressWarnings("unchecked") // the tree holds only nodes for S
                SuggestionProvider<S> provider = (SuggestionProvider<S>) arg.getSuggestionsProvider();
                try {
                    // Each provider's future is joined on the calling thread, and the result comes
                    // back already complete, whereas Brigadier combines the futures and completes
                    // later. Providers also get a builder with no input or start, so they cannot
                    // see the partial word. The prefix filter below trims their results, which
                    // Brigadier leaves to each provider.
                    provider.getSuggestions(context, new SuggestionsBuilder())
                            .join().getList().forEach(s -> texts.add(s.getText()));
                } catch (CommandSyntaxException | RuntimeException e) {
                    // a failing provider contributes nothing
                }
            }
        }
        List<Suggestion> list = new ArrayList<>();
        for (String t : texts) if (t.toLowerCase(Locale.ROOT).startsWith(partial)) list.add(new Suggestion(t));
        return CompletableFuture.completedFuture(new Suggestions(list));
    }
}
