// Stand-in for Brigadier's ParseResults: the path of nodes a parse matched, and the error that stopped it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    record Parsed<S>(ArgumentBuilder<S, ?> node, int end, Object value) {}

    final String input;
    final S source;
    final List<Parsed<S>> path;
    final CommandSyntaxException error;

    ParseResults(String input, S source, List<Parsed<S>> path, CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.path = path;
        this.error = error;
    }

    /** Where matching stopped: the end of the last matched node. */
    int cursor() { return path.isEmpty() ? 0 : path.get(path.size() - 1).end(); }

    boolean consumed() { return cursor() == input.length(); }

    ArgumentBuilder<S, ?> last() { return path.isEmpty() ? null : path.get(path.size() - 1).node(); }

    /** The arguments parsed by the first {@code count} nodes of the path. */
    Map<String, Object> arguments(int count) {
        Map<String, Object> args = new LinkedHashMap<>();
        for (Parsed<S> p : path.subList(0, count))
            if (p.node() instanceof RequiredArgumentBuilder<?, ?> r) args.put(r.getName(), p.value());
        return args;
    }
}
