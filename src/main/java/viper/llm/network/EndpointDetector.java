package viper.llm.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds a working chat endpoint by POSTing small probe requests to candidate URLs, then collects
 * model names from the usual listing paths.
 */
public class EndpointDetector {

    /**
     * Probed in this order after any path given in the input. The first accepted answer wins, so
     * the order sets priority.
     */
    private static final String[][] PROBE_PATHS = {
        { "/v1/chat/completions", "openai" },
        { "/api/v1/chat", "lmstudio" },
        { "/api/chat", "ollama" },
        { "/v1/messages", "anthropic" },
        { "/api/v1/chat/completions", "openai" },
    };

    /** Result of endpoint auto-detection. */
    public static class ProbeResult {
        public final String url;
        public final String format;
        public final List<String> models;

        public ProbeResult(String url, String format, List<String> models) {
            this.url = url;
            this.format = format;
            this.models = models;
        }
    }

    /**
     * Probe the base URL for known LLM API endpoints.
     * Returns the first one that gets a recognizable response, or null.
     * Each probe sends a minimal chat completion request with a 3-second timeout.
     */
    public static ProbeResult detect(String baseUrl) {
        return detect(baseUrl, null);
    }

    /**
     * Probe the base URL for known LLM API endpoints.
     * Returns the first one that gets a recognizable response, or null.
     * Uses the provided API key for auth (bearer token or x-api-key).
     * Each probe sends a minimal chat completion request with a 3-second timeout.
     */
    public static ProbeResult detect(String baseUrl, String apiKey) {
        // Extract origin and path prefix from the input URL
        String clean = baseUrl.trim().replaceAll("/+$", "");
        if (!clean.contains("://")) clean = "https://" + clean;

        URI input;
        try {
            input = URI.create(clean);
        } catch (IllegalArgumentException e) {
            return null; // Not a valid URL
        }
        String origin = input.getScheme() + "://" + input.getAuthority();

        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .build();
        String effectiveKey = apiKey != null ? apiKey.trim() : "";
        // effectiveKey is never null here; an empty key means no auth header is sent.
        String bearer = effectiveKey == null || effectiveKey.isEmpty() ? null : "Bearer " + effectiveKey;
        // The model "probe" need not exist, because a 400 for an unknown model still counts as a
        // live endpoint.
        String probePayload = "{\"model\":\"probe\",\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}";
        String lmStudioPayload = "{\"model\":\"probe\",\"input\":\"hi\"}";
        // Ollama requires "stream": false to return a non-streamed response
        String ollamaPayload = "{\"model\":\"probe\",\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}],\"stream\":false}";
        // Anthropic requires max_tokens
        String anthropicPayload = "{\"model\":\"probe\",\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}],\"max_tokens\":10}";

        // Build candidate URLs to probe (in priority order)
        Map<String, String> candidates = new LinkedHashMap<>();

        String inputPath = input.getPath();
        // If the input has a path, probe it before the known paths
        if (inputPath != null && !inputPath.isEmpty() && !"/".equals(inputPath)) {
            // Full URL — try as-is first (auto-detect format based on path)
            String directFormat = inputPath.endsWith("/api/chat") ? "ollama"
                : inputPath.endsWith("/v1/messages") ? "anthropic"
                : inputPath.endsWith("/api/v1/chat") ? "lmstudio" : "openai";
            if (inputPath.endsWith("/v1") || inputPath.endsWith("/api/v1")) {
                candidates.put(clean + "/chat/completions", "openai");
            } else {
                candidates.put(clean, directFormat);
            }
        }

        // Then try origin + known paths
        for (String[] entry : PROBE_PATHS) {
            // If the key already exists, LinkedHashMap keeps its first position and takes this
            // format, so a typed path matching a known one is probed once, first.
            candidates.put(origin + entry[0], entry[1]);
        }

        for (Map.Entry<String, String> entry : candidates.entrySet()) {
            String url = entry.getKey();
            String format = entry.getValue();
            String payload = format.equals("lmstudio") ? lmStudioPayload
                : format.equals("anthropic") ? anthropicPayload : probePayload;
            // Ollama needs stream:false to get a proper non-streamed response for format detection
            if (format.equals("ollama")) payload = ollamaPayload;

            try {
                HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(3))
                    .header("Content-Type", "application/json");
                boolean isAnthropic = "anthropic".equals(format);
                // Anthropic probes send x-api-key plus a version header instead of a bearer token.
                // Without a key, no auth header goes out at all.
                if (bearer != null && !isAnthropic)
                    reqBuilder.header("Authorization", bearer);
                else if (isAnthropic && effectiveKey != null && !effectiveKey.isEmpty()) {
                    reqBuilder.header("x-api-key", effectiveKey);
                    reqBuilder.header("anthropic-version", "2023-06-01");
                }
                HttpRequest req = reqBuilder.method("POST", HttpRequest.BodyPublishers.ofString(payload)).build();

                HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
                int code = resp.statusCode();
                String body = resp.body() != null ? resp.body() : "";

                // Reject obvious wrong-endpoint responses even when the server returns 200.
                boolean endpointError = body.toLowerCase().contains("unexpected endpoint")
                        || body.toLowerCase().contains("method not allowed");
                if (endpointError) continue;
                // Only accept 2xx or error codes that indicate the endpoint exists
                // (400 = bad model name, 401/403 = auth needed, 422 = validation, 429 = rate limit)
                // 404 and 405 mean the endpoint doesn't exist — skip those
                if ((code >= 200 && code < 300) || code == 400 || code == 401 || code == 403 || code == 422 || code == 429) {
                    // Detect the format from the response body; a generic OpenAI-looking body
                    // keeps the format implied by the probe path
                    String detectedFormat = ApiFormat.detectResponseFormat(body);
                    // "openai" is also the fallback for error or unrecognised bodies, so the
                    // path's format is kept. For example, a 401 with plain error JSON from
                    // /api/chat stays "ollama".
                    if ("openai".equals(detectedFormat) && !"openai".equals(format)) {
                        detectedFormat = format;
                    }

                    // Try to list models from the discovered base
                    List<String> models = listModels(url, origin, client, bearer);

                    return new ProbeResult(url, detectedFormat, models);
                }
            } catch (Exception ignored) {
                // Try next endpoint
            }
        }
        return null; // No endpoint found
    }

    /**
     * Returns true when the host is missing, is a localhost or .local name, or any resolved
     * address is local, loopback, link-local, site-local, multicast or matches isPrivateIpv4. Any
     * parse or DNS failure also returns true. Resolution does a blocking DNS lookup.
     */
    public static boolean isPrivateNetworkUrl(String rawUrl) {
        try {
            String normalized = rawUrl.trim();
            if (!normalized.contains("://")) normalized = "https://" + normalized;
            String host = URI.create(normalized).getHost();
            if (host == null || host.isEmpty()) return true;
            String lower = host.toLowerCase();
            if ("localhost".equals(lower) || lower.endsWith(".localhost") || lower.endsWith(".local")) return true;
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isAnyLocalAddress()
                        || address.isLoopbackAddress()
                        || address.isLinkLocalAddress()
                        || address.isSiteLocalAddress()
                        || address.isMulticastAddress()
                        || isPrivateIpv4(address.getAddress())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean isPrivateIpv4(byte[] address) {
        // IPv6 addresses (16 bytes) never match here; only the InetAddress checks above cover
        // them.
        if (address.length != 4) return false;
        // & 0xff maps signed bytes to 0–255, e.g. byte -84 becomes 172.
        int first = address[0] & 0xff;
        int second = address[1] & 0xff;
        return first == 0
                || first == 10
                || first == 127
                || (first == 100 && second >= 64 && second <= 127)
                || (first == 169 && second == 254)
                || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && second == 168)
                || (first == 198 && (second == 18 || second == 19))
                || first >= 224;
    }

    /** Try standard model list endpoints. */
    private static List<String> listModels(String endpointUrl, String baseUrl, HttpClient client, String bearer) {
        // The HashSet drops duplicates across endpoints, so the order of the returned list is
        // unspecified.
        Set<String> all = new HashSet<>();

        // Derive OpenAI-compatible models URL from the endpoint
        String derived = endpointUrl
            .replaceAll("/chat/completions", "/models")
            .replaceAll("/chat$", "/models");
        if (!derived.equals(endpointUrl)) {
            all.addAll(tryModelList(derived, client, bearer, "openai"));
        }

        // Try standard paths against origin
        all.addAll(tryModelList(baseUrl + "/v1/models", client, bearer, "openai"));
        all.addAll(tryModelList(baseUrl + "/api/v1/models", client, bearer, "openai"));
        // The tag list is fetched without auth and read using the ollama shape.
        all.addAll(tryModelList(baseUrl + "/api/tags", client, null, "ollama"));

        return new ArrayList<>(all);
    }

    private static List<String> tryModelList(String url, HttpClient client, String bearer, String format) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(3)).GET();
            if (bearer != null) b.header("Authorization", bearer);
            HttpResponse<String> resp = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
            // Only status 200 is parsed; other statuses and exceptions give an empty list.
            if (resp.statusCode() == 200) return parseModels(resp.body(), format);
        } catch (Exception ignored) {}
        return List.of();
    }

    private static List<String> parseModels(String body, String format) {
        List<String> models = new ArrayList<>();
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) return models;
            JsonObject root = parsed.getAsJsonObject();
            if ("lmstudio".equals(format)) {
                JsonArray arr = root.getAsJsonArray("models");
                if (arr != null) for (JsonElement e : arr) {
                    if (!e.isJsonObject()) continue;
                    JsonObject m = e.getAsJsonObject();
                    // Only entries whose "type" is "llm" count, and their "key" is used as the
                    // name.
                    if (m.has("type") && "llm".equals(m.get("type").getAsString())) {
                        if (m.has("key")) models.add(m.get("key").getAsString());
                    }
                }
            } else if ("ollama".equals(format)) {
                JsonArray arr = root.getAsJsonArray("models");
                if (arr != null) for (JsonElement e : arr) {
                    if (!e.isJsonObject()) continue;
                    JsonObject m = e.getAsJsonObject();
                    if (m.has("name")) models.add(m.get("name").getAsString());
                }
            } else {
                JsonArray arr = root.getAsJsonArray("data");
                if (arr != null) for (JsonElement e : arr) {
                    if (!e.isJsonObject()) continue;
                    JsonObject m = e.getAsJsonObject();
                    if (m.has("id")) models.add(m.get("id").getAsString());
                }
            }
        } catch (Exception ignored) {}
        return models;
    }
}
