// Stand-in for Brigadier's DoubleArgumentType: a bounded double.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double min, max;

    private DoubleArgumentType(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readWhile(c -> c >= '0' && c <= '9' || c == '-' || c == '.');
        double value;
        try {
            if (text.isEmpty()) throw new CommandSyntaxException("Expected double", reader.getString(), start);
            value = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid double '" + text + "'", reader.getString(), start);
        }
        // When a bound check fails, the reader stays after the number; Brigadier first moves it
        // back to the start.
        if (value < min)
            throw new CommandSyntaxException("Double must not be less than " + min + ", found " + value, reader.getString(), start);
        if (value > max)
            throw new CommandSyntaxException("Double must not be more than " + max + ", found " + value, reader.getString(), start);
        return value;
    }
}
