// Stand-in for Minecraft's Component: chat text, with its § colour codes kept in the string.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) { return new Literal(text); }

    record Literal(String text) implements Component {
        public String getString() { return text; }
    }
}
