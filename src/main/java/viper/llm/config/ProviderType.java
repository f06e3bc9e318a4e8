package viper.llm.config;

import java.net.URI;

public enum ProviderType {
    OPENAI("/v1/chat/completions"),
    ANTHROPIC("/v1/messages"),
    /**
     * An empty path means normalizeUrl leaves URLs for this provider untouched.
     */
    GEMINI(""),
    OLLAMA("/api/chat"),
    OPENROUTER("/api/v1/chat/completions"),
    LMSTUDIO("/v1/chat/completions");

    private final String defaultPath;

    ProviderType(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    public String getDefaultPath() { return defaultPath; }

    public static ProviderType fromString(String name) {
        for (ProviderType t : values()) {
            if (t.name().equalsIgnoreCase(name)) return t;
        }
        // Unknown names and null both give null, since equalsIgnoreCase(null) is false.
        return null;
    }

    /**
     * Normalizes an API URL so that it ends in the provider's default path,
     * appending or completing the path as needed.
     * Gemini has no default path, so URLs are returned as-is.
     */
    public static String normalizeUrl(String url, ProviderType provider) {
        if (url == null || url.isEmpty()) return url;
        String path = provider.getDefaultPath();
        if (path.isEmpty()) return url;
        try {
            // Ensure the URL has a scheme for URI parsing
            if (!url.contains("://")) url = "https://" + url;
            URI uri = URI.create(url);
            String existingPath = uri.getPath();
            if (existingPath == null || existingPath.isEmpty() || existingPath.equals("/")) {
                return url.replaceFirst("/?$", path);
            }
            // If the existing path is a prefix of the default path, only append the missing suffix
            if (path.startsWith(existingPath)) {
                return url + path.substring(existingPath.length());
            }
            // If the existing path already starts with a full provider path (more specific), keep it
            if (existingPath.startsWith(path)) return url;
            // Otherwise the user's existing path is unrelated — replace it with the default path
            String base = uri.getScheme() + "://" + uri.getAuthority();
            return base + path;
        } catch (Exception e) {
            return url;
        }
    }
}
