/*
 * Sends chat requests to an LLM endpoint on a small background thread pool and returns, through a
 * CompletableFuture, either the reply text or a message starting with §c on failure. sendMessage
 * builds the body with UniversalFormatter and tries the instance's own URL first. If that gives
 * nothing usable, it walks a fixed list of alternative paths on the same host and rewrites the
 * instance's URL and format when one of them answers. trySend performs one POST, picks auth
 * headers by format, and returns one of three outcomes: a parsed reply, a §c error string, or null
 * for an endpoint that looks unusable.
 */
package viper.llm.network;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import viper.llm.ViperLLM;
import viper.llm.config.ChatMessage;
import viper.llm.config.LLMInstance;
import viper.llm.config.ViperLLMConfig;

public class LLMHttpClient {
    private static final LLMHttpClient INSTANCE = new LLMHttpClient();
    private final HttpClient client;
    /**
     * Four daemon workers run every sendMessage call, so at most four requests are in flight and
     * the rest wait in the queue; because the threads are daemons, they do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "viper-llm-worker");
        t.setDaemon(true);
        return t;
    });

    private LLMHttpClient() {
        // Only the connect phase has a fixed limit here; the limit for the whole request comes
        // from the instance settings in trySend.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    public static LLMHttpClient getInstance() {
        return INSTANCE;
    }

    /** Underlying HTTP client. */
    public HttpClient getRawClient() {
        return client;
    }

    // ── Alternative endpoint paths for auto-discovery ──
    private static final String[][] ALTERNATIVE_PATHS = {
        { "/v1/chat/completions", "openai" },
        { "/api/chat", "ollama" },
        { "/api/v1/chat/completions", "openai" },
        { "/v1/messages", "anthropic" },
    };

    /** Strip path from URL, returning just scheme + host + port. */
    private static String extractBaseUrl(String url) {
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme() != null ? uri.getScheme() : "https";
            String host = uri.getHost();
            int port = uri.getPort();
            if (port >= 0) return scheme + "://" + host + ":" + port;
            return scheme + "://" + host;
        } catch (Exception e) {
            // A URL that cannot be parsed is returned unchanged, and the alternative paths are
            // appended to it as it is.
            return url;
        }
    }

    public CompletableFuture<String> sendMessage(LLMInstance instance, String userMessage, List<ChatMessage> history,
                                                 String mediaUrl) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String format = instance.getApiFormat();
                // A missing format is treated as OpenAI for vision gating, request building and
                // parsing alike.
                if (format == null || format.isEmpty()) format = "openai";

                // Gate mediaUrl by format capability
                boolean supportsVision = UniversalFormatter.supportsVision(format);
                String effectiveUrl = mediaUrl;
                // The image is dropped rather than sent to a format that cannot take it, and the
                // text is still sent.
                if (effectiveUrl != null && !effectiveUrl.isEmpty() && !supportsVision) {
                    ViperLLM.LOGGER.warn("Format {} does not support vision; falling back to text-only", format);
                    effectiveUrl = null;
                }

                // 1. Try configured endpoint
                String requestBody = UniversalFormatter.buildRequest(instance, userMessage, history, effectiveUrl);
                // trySend catches its own failures, so this call yields a reply, a §c string or
                // null instead of throwing.
                String result = trySend(instance.getApiUrl(), instance, requestBody, format);

                // If success (non-null, no error marker), return immediately
                if (result != null && !result.isBlank() && !result.startsWith("§c")) {
                    // A result counts as success only if it is non-null, not blank and lacks the
                    // §c prefix, so an empty parsed reply also starts discovery.
                    return result;
                }

                // 2. Auto-discover alternative endpoints
                String baseUrl = extractBaseUrl(instance.getApiUrl());
                // Each alternative gets a body rebuilt for its own format, since the request
                // shapes differ; the list order is fixed and the first success wins.
                for (String[] alt : ALTERNATIVE_PATHS) {
                    String altUrl = baseUrl + alt[0];
                    String altFormat = alt[1];
                    String altBody = UniversalFormatter.buildRequest(instance, userMessage, history, effectiveUrl, altFormat);
                    String altResult = trySend(altUrl, instance, altBody, altFormat);
                    if (altResult != null && !altResult.isBlank() && !altResult.startsWith("§c")) {
                        // Success! Save the working endpoint so next calls use it directly
                        ViperLLM.LOGGER.info("Found working endpoint: {} ({})", altUrl, altFormat);
                        // This changes the shared instance, so later calls go straight to the
                        // working URL and format.
                        instance.setApiUrl(altUrl);
                        instance.setApiFormat(altFormat);
                        return altResult;
                    }
                }

                // All failed - return original error result
                return result != null ? result : "§cAll endpoints failed at " + baseUrl;

            } catch (Exception e) {
                // Interrupt status is restored so that code running later on the worker thread can
                // still see it.
                if (e instanceof HttpConnectTimeoutException) return "§cConnection timed out. Check your API URL and network.";
                if (e instanceof HttpTimeoutException) return "§cRequest timed out.";
                if (e instanceof InterruptedException) { Thread.currentThread().interrupt(); return "§cRequest interrupted."; }
                ViperLLM.LOGGER.error("Failed to send LLM message", e);
                return "§cError: " + e.getMessage();
            }
        }, executor);
    }

    /**
     * Send to a specific URL with a pre-built request body.
     * Returns the parsed reply, an error message, or null if the endpoint is unusable.
     */
    private String trySend(String url, LLMInstance instance, String requestBody, String format) {
        try {
            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json");

            // A timeout of zero or less sets no request limit, which leaves only the 10-second
            // connect limit.
            int timeoutSeconds = instance.getSettings().getTimeout();
            if (timeoutSeconds > 0) {
                reqBuilder.timeout(Duration.ofSeconds(timeoutSeconds));
            }

            // An empty per-instance key falls back to the global default key; if both are empty,
            // no auth header is sent.
            String apiKey = instance.getApiKey();
            if (apiKey == null || apiKey.isEmpty())
                apiKey = ViperLLMConfig.getInstance().getDefaultApiKey();
            if (apiKey != null && !apiKey.isEmpty()) {
                // Anthropic endpoints take the key in x-api-key together with a version header;
                // every other format gets a Bearer token.
                if ("anthropic".equals(format)) {
                    reqBuilder.header("x-api-key", apiKey);
                    reqBuilder.header("anthropic-version", "2023-06-01");
                } else {
                    reqBuilder.header("Authorization", "Bearer " + apiKey);
                }
            }

            HttpRequest request = reqBuilder.method("POST", HttpRequest.BodyPublishers.ofString(requestBody)).build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            String body = response.body();
            // Only a 2xx body is parsed; within one, the text Unexpected endpoint marks a wrong
            // path despite the success status, and null then lets sendMessage try the
            // alternatives.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                // Detect "Unexpected endpoint" responses
                if (body != null && body.contains("Unexpected endpoint")) {
                    return null; // treat as failure
                }
                return UniversalFormatter.parseResponse(body, format);
            }
            // Only the first 200 characters of an error body are logged, with ... appended.
            String snippet = (body != null && body.length() > 200)
                ? body.substring(0, 200) + "..." : body;
            ViperLLM.LOGGER.error("API error {} from {}: {}", response.statusCode(), url, snippet);
            return "§cAPI error: HTTP " + response.statusCode() + " from " + url;
        } catch (Exception e) {
            // Timeouts and interrupts return §c messages, which sendMessage reports if no
            // alternative succeeds; any other exception is logged and returns null.
            if (e instanceof HttpConnectTimeoutException) return "§cConnection timed out.";
            if (e instanceof HttpTimeoutException) return "§cRequest timed out.";
            if (e instanceof InterruptedException) { Thread.currentThread().interrupt(); return "§cRequest interrupted."; }
            ViperLLM.LOGGER.error("trySend error for {}", url, e);
            return null;
        }
    }

    /**
     * The pool stops taking work while tasks already submitted still run; any sendMessage call
     * after this is rejected by the executor.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
