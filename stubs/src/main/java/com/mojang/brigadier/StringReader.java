// Stand-in for Brigadier's StringReader: an input string with a cursor.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }

    /** Reads while the predicate accepts the next character; returns what was read. */
    public String readWhile(java.util.function.IntPredicate accept) {
        int start = cursor;
        while (canRead() && accept.test(peek())) cursor++;
        return string.substring(start, cursor);
    }
}
