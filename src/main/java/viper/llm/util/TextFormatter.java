/*
 * Turns raw model text into a chat string using § formatting codes: the prefix and a base color
 * come first, a few Markdown markers are mapped to codes, and the result is capped in length. Each
 * inserted code ends with §r followed by the base color again, since §r clears color as well as
 * style. resolveColor accepts a named color, a six-digit hex value or a ready § code.
 */
package viper.llm.util;

import java.util.HashMap;
import java.util.Map;

public class TextFormatter {

    private static final Map<String, String> COLOR_MAP = new HashMap<>();

    static {
        COLOR_MAP.put("black",        "§0");
        COLOR_MAP.put("darkblue",     "§1");
        COLOR_MAP.put("dark_green",   "§2");
        COLOR_MAP.put("darkaqua",     "§3");
        COLOR_MAP.put("dark_red",     "§4");
        COLOR_MAP.put("darkpurple",   "§5");
        COLOR_MAP.put("gold",         "§6");
        COLOR_MAP.put("gray",         "§7");
        COLOR_MAP.put("darkgray",     "§8");
        COLOR_MAP.put("blue",         "§9");
        COLOR_MAP.put("green",        "§a");
        COLOR_MAP.put("aqua",         "§b");
        COLOR_MAP.put("red",          "§c");
        COLOR_MAP.put("lightpurple",  "§d");
        COLOR_MAP.put("yellow",       "§e");
        COLOR_MAP.put("white",        "§f");
        COLOR_MAP.put("none",         "");
    }

    public static String formatResponse(String rawResponse, String prefix, String defaultColor) {
        if (rawResponse == null || rawResponse.isEmpty()) {
            // Null or empty input ignores defaultColor and yields the prefix with a gray
            // placeholder.
            return prefix + "§7[empty response]";
        }

        String mcColor = resolveColor(defaultColor);
        String formatted = prefix + mcColor + rawResponse;

        formatted = formatted.replace("```", "§6```§r" + mcColor);

        // Markdown list items become bullets
        formatted = formatted.replaceAll("(?m)^\\s*[-*]\\s", " §7•§r " + mcColor);

        // **bold** and __underline__
        formatted = formatted.replaceAll("\\*\\*(.+?)\\*\\*", "§l$1§r" + mcColor).replaceAll("__(.+?)__", "§n$1§r" + mcColor);

        // The 16000-character limit also counts the prefix and the inserted codes.
        if (formatted.length() > 16000) {
            formatted = formatted.substring(0, 16000) + "§7... [truncated]";
        }

        return formatted;
    }

    private static String resolveColor(String colorName) {
        if (colorName == null || colorName.isEmpty() || "none".equals(colorName)) {
            return "";
        }

        String lower = colorName.toLowerCase();
        // A missing name is retried with underscores removed, so Dark_Blue resolves through
        // darkblue to §1.
        String named = COLOR_MAP.getOrDefault(lower, COLOR_MAP.get(lower.replace("_", "")));
        if (named != null) {
            return named;
        }

        String hex = lower.startsWith("#") ? lower.substring(1) : lower;
        // Six hex digits become §x followed by each digit with its own §, e.g. #ff8800 gives
        // §x§f§f§8§8§0§0; other unknown text yields no color unless it already starts with §.
        if (hex.matches("[0-9a-f]{6}")) {
            StringBuilder sb = new StringBuilder("§x");
            for (char c : hex.toCharArray()) {
                sb.append("§").append(c);
            }
            return sb.toString();
        }

        return colorName.startsWith("§") ? colorName : "";
    }
}
