// Stand-in for Brigadier's IntegerArgumentType: a bounded integer.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min, max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readWhile(c -> c >= '0' && c <= '9' || c == '-' || c == '.');
        int value;
        try {
            if (text.isEmpty()) throw new CommandSyntaxException("Expected integer", reader.getString(), start);
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + text + "'", reader.getString(), start);
        }
        // When a bound check fails, the reader stays after the number; Brigadier first moves it
        // back to the start.
        if (value < min)
            throw new CommandSyntaxException("Integer must not be less than " + min + ", found " + value, reader.getString(), start);
        if (value > max)
            throw new CommandSyntaxException("Integer must not be more than " + max + ", found " + value, reader.getString(), start);
        return value;
    }
}
