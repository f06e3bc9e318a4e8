// Stand-in LLM server: no real LLM can be reached on this machine, so the mod's test and try-out runs
// talk to this small HTTP server instead. Each run speaks one of the four API formats the mod knows
// (openai, anthropic, ollama, lmstudio) and computes every reply from the request it gets.
// Start it with:
//   mvn -q -f stubs/pom.xml compile exec:java -Dexec.args="<format> <port> <model1,model2,...> [api_key]"
// or, from a test in the same JVM: StandInLlmServer.start("openai", 0, List.of("m1"), null), then port() and stop().
package stubs.llm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class StandInLlmServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> FORMATS = List.of("openai", "anthropic", "ollama", "lmstudio");

    private final String format;
    private final List<String> models;
    private final String apiKey;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final AtomicLong ids = new AtomicLong();

    private record Result(int status, Object body, String model, int messages) {}

    private StandInLlmServer(String format, int port, List<String> models, String apiKey) throws IOException {
        if (!FORMATS.contains(format)) throw new IllegalArgumentException("unknown format: " + format + " (use one of " + FORMATS + ")");
        this.format = format;
        this.models = List.copyOf(models);
        this.apiKey = apiKey == null || apiKey.isEmpty() ? null : apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StandInLlmServer start(String format, int port, List<String> models, String apiKey) throws IOException {
        return new StandInLlmServer(format, port, models, apiKey);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: StandInLlmServer <openai|anthropic|ollama|lmstudio> <port> <model1,model2,...> [api_key]");
            System.exit(2);
        }
        List<String> models = Arrays.stream(args[2].split(",")).map(String::trim).filter(m -> !m.isEmpty()).toList();
        StandInLlmServer s = start(args[0], Integer.parseInt(args[1]), models, args.length > 3 ? args[3] : null);
        System.out.println("Stand-in LLM server (" + args[0] + ") on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        Result r;
        try {
            r = route(ex);
        } catch (RuntimeException e) {
            r = new Result(500, error(String.valueOf(e), "server_error"), "-", 0);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + r.status()
                + " model=" + r.model() + " messages=" + r.messages());
        byte[] bytes = GSON.toJson(r.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status(), bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Result route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String chatPath = switch (format) {
            case "openai" -> "/v1/chat/completions";
            case "anthropic" -> "/v1/messages";
            case "ollama" -> "/api/chat";
            default -> "/api/v1/chat";
        };
        boolean list = method.equals("GET") && path.equals(format.equals("ollama") ? "/api/tags" : "/v1/models");
        boolean chat = method.equals("POST") && path.equals(chatPath);
        if (!list && !chat) return new Result(404, obj("error", "not found"), "-", 0);
        boolean open = list && format.equals("ollama");
        if (apiKey != null && !open && !authorized(ex)) {
            return new Result(401, error("invalid api key", "authentication_error"), "-", 0);
        }
        if (list) return new Result(200, listing(), "-", 0);

        JsonObject req;
        try {
            req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return new Result(400, error("request body is not a JSON object", "invalid_request_error"), "-", 0);
        }
        String model = str(req.get("model"));
        JsonArray messages = req.has("messages") && req.get("messages").isJsonArray() ? req.getAsJsonArray("messages") : new JsonArray();
        String input = format.equals("lmstudio") && messages.isEmpty() ? str(req.get("input")) : null;
        int count = input != null ? 1 : messages.size();
        if (model == null || !models.contains(model)) {
            return new Result(400, error("model '" + model + "' not found", "invalid_request_error"), String.valueOf(model), count);
        }
        String text = input == null ? "" : input.strip(), image = null;
        for (JsonElement e : messages) {
            if (!e.isJsonObject()) continue;
            JsonObject m = e.getAsJsonObject();
            String img = imageOf(m);
            if (img != null) image = img;
            String t = textOf(m.get("content")).strip();
            if ("user".equals(str(m.get("role"))) && !t.isEmpty()) text = t;
        }
        return new Result(200, replyBody(model, replyFor(model, text, image)), model, count);
    }

    private boolean authorized(HttpExchange ex) {
        // Only the key is checked here, while Anthropic's API also requires an anthropic-version
        // header.
        if (format.equals("anthropic")) return apiKey.equals(ex.getRequestHeaders().getFirst("x-api-key"));
        return ("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    /** The reply text: a tool-result summary, the tool call the player named, or an echo. */
    static String replyFor(String model, String text, String image) {
        if (text.startsWith("[TOOL RESULT:")) {
            String[] lines = text.split("\\R");
            int end = lines[0].indexOf(']');
            String name = (end > 0 ? lines[0].substring(13, end) : lines[0].substring(13)).trim();
            List<String> kept = new ArrayList<>();
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].isBlank()) kept.add(lines[i].trim());
            }
            String reply = (name + ": " + String.join(" ", kept)).replace("@", "");
            return reply.length() > 400 ? reply.substring(0, 400) : reply;
        }
        if (text.startsWith("@")) return text.split("\\R", 2)[0];
        return model + " heard: " + text + (image != null ? " (image: " + image + ")" : "");
    }

    private static String textOf(JsonElement content) {
        if (content != null && content.isJsonPrimitive()) return content.getAsString();
        if (content == null || !content.isJsonArray()) return "";
        StringBuilder sb = new StringBuilder();
        for (JsonElement p : content.getAsJsonArray()) {
            if (p.isJsonObject() && "text".equals(str(p.getAsJsonObject().get("type")))) {
                String t = str(p.getAsJsonObject().get("text"));
                if (t != null) sb.append(sb.length() > 0 ? "\n" : "").append(t);
            }
        }
        return sb.toString();
    }

    /** The image URL a message carries in this format's own way, or null. */
    private String imageOf(JsonObject m) {
        if (format.equals("ollama")) {
            JsonElement images = m.get("images");
            return images != null && images.isJsonArray() && !images.getAsJsonArray().isEmpty() ? str(images.getAsJsonArray().get(0)) : null;
        }
        JsonElement content = m.get("content");
        if (format.equals("lmstudio") || content == null || !content.isJsonArray()) return null;
        String found = null;
        for (JsonElement p : content.getAsJsonArray()) {
            if (!p.isJsonObject()) continue;
            JsonObject part = p.getAsJsonObject();
            String type = str(part.get("type"));
            if (format.equals("openai") && "image_url".equals(type) && part.get("image_url") instanceof JsonObject u) {
                found = str(u.get("url"));
            } else if (format.equals("anthropic") && "image".equals(type) && part.get("source") instanceof JsonObject s
                    && "url".equals(str(s.get("type")))) {
                found = str(s.get("url"));
            }
        }
        return found;
    }

    private Object replyBody(String model, String text) {
        return switch (format) {
            // Omits the created and usage fields that OpenAI's chat completion replies carry.
            case "openai" -> obj("id", "chatcmpl-" + ids.incrementAndGet(), "object", "chat.completion", "model", model,
                    "choices", List.of(obj("index", 0, "message", obj("role", "assistant", "content", text), "finish_reason", "stop")));
            // Omits the usage and stop_sequence fields that Anthropic's message replies carry.
            case "anthropic" -> obj("id", "msg_" + ids.incrementAndGet(), "type", "message", "role", "assistant", "model", model,
                    "content", List.of(obj("type", "text", "text", text)), "stop_reason", "end_turn");
            // Always sends one complete object and ignores the request's stream flag, while Ollama
            // streams chat replies unless stream is false.
            case "ollama" -> obj("model", model, "message", obj("role", "assistant", "content", text), "done", true);
            default -> obj("model_instance_id", model, "output", List.of(obj("type", "message", "content", text)));
        };
    }

    private Object listing() {
        return switch (format) {
            case "anthropic" -> obj("data", models.stream().map(m -> obj("id", m, "type", "model")).toList());
            // Entries hold only the name and the model, without the size, digest and modification
            // time that Ollama's tag list gives.
            case "ollama" -> obj("models", models.stream().map(m -> obj("name", m, "model", m)).toList());
            default -> obj("object", "list", "data", models.stream().map(m -> obj("id", m, "object", "model")).toList());
        };
    }

    private static Map<String, Object> error(String message, String type) {
        return obj("error", obj("message", message, "type", type));
    }

    private static String str(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
