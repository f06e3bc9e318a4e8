/*
 * Immutable record of a tool's name, description and example strings.
 */
package viper.llm.tool;

import java.util.List;

public record Tool(String name, String description, List<String> examples) {}
