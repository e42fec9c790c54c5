// Stand-in for the Repro service (not served): a local HTTP endpoint on 127.0.0.1 for the SDK
// stand-in. It keeps the event chunks the SDK uploads, serves the in-app message list given to it,
// and renders HTML message markup from what it has received.
package io.repro.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths (the app's repro_endpoint setting points the SDK at {@link #baseUrl()}, port 18082):
 * <ul>
 * <li>POST /events — an event chunk ({"context", "events", optional "user"}), plain or with
 * "Content-Encoding: deflate"; needs the X-Repro-SDK-Token header. Kept per token.</li>
 * <li>GET /in_app_messages — {"in_app_messages": [...]}, the messages given to
 * {@link #putMessage}; needs the token header.</li>
 * <li>GET /service_link?token=..&amp;encoded_id=&lt;message id&gt; — the HTML of that message:
 * its template with {{user_id}}, {{device_id}} and {{event_count}} filled in from the chunks
 * received for that token, as {"success": true, "results": {"message": {"rendered_html": ..}}}.</li>
 * </ul>
 */
public final class ReproStubServer {
    private final HttpServer server;
    private final ExecutorService executor;

    /** Received chunks with the token they came with, in arrival order. */
    private final List<JSONObject> chunks = new ArrayList<>();
    private final List<String> chunkTokens = new ArrayList<>();
    private final Map<String, JSONObject> messages = new LinkedHashMap<>();
    private final Map<String, String> templates = new HashMap<>();

    private ReproStubServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts on 127.0.0.1 on the given port (the app's repro_endpoint setting names 18082). */
    public static ReproStubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ReproStubServer");
            thread.setDaemon(true);
            return thread;
        });
        final ReproStubServer stub = new ReproStubServer(http, executor);
        http.createContext("/events", exchange -> stub.handle(exchange, "POST", stub::events));
        http.createContext("/in_app_messages", exchange -> stub.handle(exchange, "GET", stub::messageList));
        http.createContext("/service_link", exchange -> stub.handle(exchange, "GET", stub::markup));
        http.setExecutor(executor);
        http.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Adds or replaces an in-app message, in the SDK's wire form (id, variant_group_id, kind,
     * trigger, panels). For an "html" message, htmlTemplate is what /service_link renders.
     */
    public synchronized void putMessage(JSONObject message, String htmlTemplate) throws JSONException {
        String id = message.getString("id");
        messages.put(id, message);
        if (htmlTemplate != null) {
            templates.put(id, htmlTemplate);
        } else {
            templates.remove(id);
        }
    }

    /** Copies of the chunks received so far. */
    public synchronized List<JSONObject> chunks() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject chunk : chunks) {
            try {
                copy.add(new JSONObject(chunk.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }

    /** Every event received so far, chunk by chunk. */
    public synchronized List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject chunk : chunks()) {
            JSONArray array = chunk.optJSONArray("events");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject event = array.optJSONObject(i);
                if (event != null) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    /** The first received event with that name, waiting up to timeoutMillis; null if none came. */
    public synchronized JSONObject awaitEvent(String name, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (JSONObject event : events()) {
                if (name.equals(event.optString("name"))) {
                    return event;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    //
    // HTTP
    //

    private interface Handler {
        Reply handle(HttpExchange exchange, byte[] body) throws IOException, JSONException;
    }

    private static final class Reply {
        final int status;
        final JSONObject json;

        Reply(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }
    }

    private static Reply error(int status, String message) throws JSONException {
        return new Reply(status, new JSONObject().put("success", false).put("error", message));
    }

    private void handle(HttpExchange exchange, String method, Handler handler) throws IOException {
        try {
            Reply reply;
            if (!method.equals(exchange.getRequestMethod())) {
                reply = error(405, "method not allowed");
            } else {
                reply = handler.handle(exchange, readBody(exchange));
            }
            byte[] out = reply.json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new InflaterInputStream(in);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int size;
        while ((size = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, size);
        }
        return buffer.toByteArray();
    }

    private static String headerToken(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("X-Repro-SDK-Token");
        return (token == null || token.isEmpty()) ? null : token;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private Reply events(HttpExchange exchange, byte[] body) throws JSONException {
        String token = headerToken(exchange);
        if (token == null) {
            return error(401, "missing SDK token");
        }
        JSONObject chunk;
        try {
            chunk = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return error(400, "body is not a JSON object");
        }
        JSONArray events = chunk.optJSONArray("events");
        if (chunk.optJSONObject("context") == null || events == null) {
            return error(400, "a chunk needs \"context\" and \"events\"");
        }
        synchronized (this) {
            chunks.add(chunk);
            chunkTokens.add(token);
            notifyAll();
        }
        return new Reply(200, new JSONObject().put("success", true).put("received", events.length()));
    }

    private synchronized Reply messageList(HttpExchange exchange, byte[] body) throws JSONException {
        if (headerToken(exchange) == null) {
            return error(401, "missing SDK token");
        }
        JSONArray list = new JSONArray();
        for (JSONObject message : messages.values()) {
            list.put(message);
        }
        return new Reply(200, new JSONObject().put("in_app_messages", list));
    }

    private synchronized Reply markup(HttpExchange exchange, byte[] body) throws JSONException {
        Map<String, String> params = query(exchange);
        String token = params.get("token");
        if (token == null || token.isEmpty()) {
            return error(401, "missing SDK token");
        }
        String template = templates.get(params.get("encoded_id"));
        if (template == null) {
            return error(404, "no such message");
        }
        // The latest context sent with this token names the user and device; events are counted
        // over every chunk of the token.
        String userId = "";
        String deviceId = "";
        int eventCount = 0;
        for (int i = 0; i < chunks.size(); i++) {
            if (!token.equals(chunkTokens.get(i))) {
                continue;
            }
            JSONObject context = chunks.get(i).getJSONObject("context");
            userId = context.isNull("user_id") ? userId : context.optString("user_id", userId);
            deviceId = context.optString("device_id", deviceId);
            eventCount += chunks.get(i).getJSONArray("events").length();
        }
        String html = template.replace("{{user_id}}", userId)
                .replace("{{device_id}}", deviceId)
                .replace("{{event_count}}", String.valueOf(eventCount));
        JSONObject message = new JSONObject().put("rendered_html", html);
        return new Reply(200, new JSONObject().put("success", true)
                .put("results", new JSONObject().put("message", message)));
    }
}
