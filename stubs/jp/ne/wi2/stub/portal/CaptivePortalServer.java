// Stand-in for a hotspot's captive portal (not served): a WISPr 1.0 access gateway and the Web API
// login gateway that jp.ne.wi2.i2.auth and org.drarerel.wifiauth.httplib talk to, on 127.0.0.1 only.
package jp.ne.wi2.stub.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One hotspot in memory. A client (keyed by its address) is either captive or online.
 * <ul>
 * <li>Any other path is "the internet": online clients get 204 for paths ending in generate_204 and
 * a plain 200 page otherwise; captive clients get the portal page with a WISPr Redirect message
 * (MessageType 100) and a portal session cookie.</li>
 * <li>POST /wispr/login (UserName, Password, session cookie or the LoginURL's session query):
 * AuthenticationReply (120) with 50 and a LogoffURL for a known user, 100 for bad credentials, 255
 * without a portal session; with pending polls set, 201 and a LoginResultsURL first.</li>
 * <li>GET /wispr/results: AuthenticationPollReply (140), 201 while polls remain, then 50 or 100.</li>
 * <li>GET /wispr/abort: AbortLoginReply (150), 151 (aborted) or 50 if already logged in.</li>
 * <li>GET /wispr/logoff: LogoffReply (130), 150 when a session ended, 255 when there was none.</li>
 * <li>POST /webauth/login (JSON app_id, uuid, timestamp, signature = hex HMAC-SHA256 by the app's
 * secret over "app_id:uuid:timestamp"): 200 {"result":"OK","message","lp_urls"}, 401 for an unknown
 * app, a bad signature or a stale timestamp, 400 for a malformed body.</li>
 * </ul>
 */
public final class CaptivePortalServer {

    public static final String PATH_WISPR_LOGIN = "/wispr/login";
    public static final String PATH_WISPR_RESULTS = "/wispr/results";
    public static final String PATH_WISPR_ABORT = "/wispr/abort";
    public static final String PATH_WISPR_LOGOFF = "/wispr/logoff";
    public static final String PATH_WEB_LOGIN = "/webauth/login";

    private static final String SESSION_COOKIE = "PORTALSESSION";
    private static final long TIMESTAMP_WINDOW_SECONDS = 300L;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> apps = new HashMap<>();
    private final Map<String, String> landingPages = new LinkedHashMap<>();
    private final Set<String> online = new HashSet<>();
    private final Set<String> portalSessions = new HashSet<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private String locationName = "stand-in hotspot";
    /** The host the Redirect's LoginURL names; the tests' hosts file (jdk.net.hosts.file) maps it to 127.0.0.1. */
    private String loginHost = "securelogin.wi2free.wi2.ne.jp";
    private int pendingPolls = 0;

    /** A login whose outcome is reported through polling. */
    private static final class Pending {
        final boolean success;
        int pollsLeft;

        Pending(boolean success, int pollsLeft) {
            this.success = success;
            this.pollsLeft = pollsLeft;
        }
    }

    private CaptivePortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "captive-portal");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts the portal on 127.0.0.1.
     *
     * @param port the port, 0 for a free one
     */
    public static CaptivePortalServer start(int port) throws IOException {
        CaptivePortalServer portal = new CaptivePortalServer(port);
        portal.server.start();
        return portal;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:18081 */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Adds a WISPr account. */
    public synchronized CaptivePortalServer addUser(String userName, String password) {
        users.put(userName, password);
        return this;
    }

    /** Adds a Web API app and its signing secret. */
    public synchronized CaptivePortalServer addApp(String appId, String secret) {
        apps.put(appId, secret);
        return this;
    }

    /** Adds a landing page returned by the Web API login; lang null is the default page. */
    public synchronized CaptivePortalServer setLandingPage(String lang, String url) {
        landingPages.put(lang, url);
        return this;
    }

    public synchronized CaptivePortalServer setLocationName(String locationName) {
        this.locationName = locationName;
        return this;
    }

    public synchronized CaptivePortalServer setLoginHost(String loginHost) {
        this.loginHost = loginHost;
        return this;
    }

    /** Number of 201 (pending) poll replies before a WISPr login's outcome; 0 answers at once. */
    public synchronized CaptivePortalServer setPendingPolls(int polls) {
        this.pendingPolls = polls;
        return this;
    }

    /** Whether the local client (127.0.0.1) is past the portal. */
    public synchronized boolean isOnline() {
        return online.contains(InetAddress.getLoopbackAddress().getHostAddress());
    }

    /** "METHOD /path" of each request so far. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String client = ex.getRemoteAddress().getAddress().getHostAddress();
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + path);
            }
            switch (path) {
                case PATH_WISPR_LOGIN:
                    wisprLogin(ex, client);
                    break;
                case PATH_WISPR_RESULTS:
                    wisprResults(ex, client);
                    break;
                case PATH_WISPR_ABORT:
                    wisprAbort(ex, client);
                    break;
                case PATH_WISPR_LOGOFF:
                    wisprLogoff(ex, client);
                    break;
                case PATH_WEB_LOGIN:
                    webLogin(ex, client);
                    break;
                default:
                    internet(ex, client, path);
                    break;
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Any other address: the internet for online clients, the portal page for captive ones. */
    private void internet(HttpExchange ex, String client, String path) throws IOException {
        boolean isOnline;
        synchronized (this) {
            isOnline = online.contains(client);
        }
        if (isOnline) {
            if (path.endsWith("generate_204")) {
                send(ex, 204, null, null);
            } else {
                send(ex, 200, "text/plain; charset=UTF-8", "online");
            }
            return;
        }
        String session = newToken();
        synchronized (this) {
            portalSessions.add(session);
        }
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        String redirect = wispr("Redirect",
                "AccessProcedure", "1.0",
                "AccessLocation", "stand-in",
                "LocationName", locationName,
                "LoginURL", "http://" + loginHost + ":" + getPort() + PATH_WISPR_LOGIN + "?" + SESSION_COOKIE + "=" + session,
                "AbortLoginURL", baseUrl + PATH_WISPR_ABORT,
                "MessageType", "100",
                "ResponseCode", "0");
        String html = "<html><head><title>Wi-Fi login</title></head><body>\n"
                + "<!--\n" + redirect + "\n-->\n"
                + "<form method=\"post\" action=\"" + PATH_WISPR_LOGIN + "\">\n"
                + "<input type=\"text\" name=\"UserName\"/>\n"
                + "<input type=\"password\" name=\"Password\"/>\n"
                + "<input type=\"submit\" name=\"button\" value=\"Login\"/>\n"
                + "</form>\n</body></html>";
        send(ex, 200, "text/html; charset=UTF-8", html);
    }

    // ---------------------------------------------------------------- WISPr

    private void wisprLogin(HttpExchange ex, String client) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> form = parseForm(readBody(ex), charsetOf(ex));
        String userName = form.get("UserName");
        String password = form.get("Password");
        String session = cookie(ex, SESSION_COOKIE);
        if (session == null && ex.getRequestURI().getRawQuery() != null) {
            session = parseForm(ex.getRequestURI().getRawQuery().getBytes(StandardCharsets.ISO_8859_1), "UTF-8").get(SESSION_COOKIE);
        }
        String reply;
        synchronized (this) {
            if (online.contains(client)) {
                reply = authReply(50, "Already logged in", form.get("OriginatingServer"));
            } else if (session == null || !portalSessions.contains(session)) {
                reply = authReply(255, "No portal session", null);
            } else {
                boolean success = userName != null && password != null && password.equals(users.get(userName));
                if (pendingPolls > 0) {
                    portalSessions.remove(session);
                    pending.put(client, new Pending(success, pendingPolls));
                    reply = wispr("AuthenticationReply",
                            "MessageType", "120",
                            "ResponseCode", "201",
                            "ReplyMessage", "Authentication pending",
                            "LoginResultsURL", baseUrl + PATH_WISPR_RESULTS);
                } else if (success) {
                    portalSessions.remove(session);
                    online.add(client);
                    reply = authReply(50, "Login succeeded", form.get("OriginatingServer"));
                } else {
                    reply = authReply(100, "Invalid username or password", null);
                }
            }
        }
        send(ex, 200, "text/html; charset=UTF-8", page(reply));
    }

    private String authReply(int code, String message, String redirectionUrl) {
        if (code == 50) {
            return redirectionUrl == null
                    ? wispr("AuthenticationReply", "MessageType", "120", "ResponseCode", "50",
                            "ReplyMessage", message, "LogoffURL", baseUrl + PATH_WISPR_LOGOFF)
                    : wispr("AuthenticationReply", "MessageType", "120", "ResponseCode", "50",
                            "ReplyMessage", message, "LogoffURL", baseUrl + PATH_WISPR_LOGOFF,
                            "RedirectionURL", redirectionUrl);
        }
        return wispr("AuthenticationReply", "MessageType", "120", "ResponseCode", String.valueOf(code),
                "ReplyMessage", message);
    }

    private void wisprResults(HttpExchange ex, String client) throws IOException {
        String reply;
        synchronized (this) {
            Pending p = pending.get(client);
            if (p == null) {
                reply = wispr("AuthenticationPollReply", "MessageType", "140", "ResponseCode", "255",
                        "ReplyMessage", "No login in progress");
            } else if (p.pollsLeft > 1) {
                p.pollsLeft--;
                // Delay is always 0 in this stub, so a WISPr client is told to poll the
                // LoginResultsURL again at once rather than after the wait a gateway can ask for
                // in this field.
                reply = wispr("AuthenticationPollReply", "MessageType", "140", "ResponseCode", "201",
                        "ReplyMessage", "Authentication pending", "Delay", "0");
            } else {
                pending.remove(client);
                if (p.success) {
                    online.add(client);
                    reply = wispr("AuthenticationPollReply", "MessageType", "140", "ResponseCode", "50",
                            "ReplyMessage", "Login succeeded", "LogoffURL", baseUrl + PATH_WISPR_LOGOFF);
                } else {
                    reply = wispr("AuthenticationPollReply", "MessageType", "140", "ResponseCode", "100",
                            "ReplyMessage", "Invalid username or password");
                }
            }
        }
        send(ex, 200, "text/html; charset=UTF-8", page(reply));
    }

    private void wisprAbort(HttpExchange ex, String client) throws IOException {
        String reply;
        synchronized (this) {
            pending.remove(client);
            if (online.contains(client)) {
                reply = wispr("AbortLoginReply", "MessageType", "150", "ResponseCode", "50",
                        "LogoffURL", baseUrl + PATH_WISPR_LOGOFF);
            } else {
                reply = wispr("AbortLoginReply", "MessageType", "150", "ResponseCode", "151");
            }
        }
        send(ex, 200, "text/html; charset=UTF-8", page(reply));
    }

    private void wisprLogoff(HttpExchange ex, String client) throws IOException {
        boolean ended;
        synchronized (this) {
            ended = online.remove(client);
            pending.remove(client);
        }
        String reply = wispr("LogoffReply", "MessageType", "130", "ResponseCode", ended ? "150" : "255");
        send(ex, 200, "text/html; charset=UTF-8", page(reply));
    }

    /** WISPAccessGatewayParam holding one message with the given child elements (name, value pairs). */
    private static String wispr(String message, String... children) {
        StringBuilder sb = new StringBuilder();
        sb.append("<WISPAccessGatewayParam>\n<").append(message).append(">\n");
        for (int i = 0; i + 1 < children.length; i += 2) {
            sb.append("<").append(children[i]).append(">").append(children[i + 1])
                    .append("</").append(children[i]).append(">\n");
        }
        sb.append("</").append(message).append(">\n</WISPAccessGatewayParam>");
        return sb.toString();
    }

    private static String page(String wispr) {
        return "<html><head><title>Wi-Fi login</title></head><body>\n<!--\n" + wispr + "\n-->\n</body></html>";
    }

    // ---------------------------------------------------------------- Web API

    private void webLogin(HttpExchange ex, String client) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "POST only");
            return;
        }
        String appId;
        String uuid;
        long timestamp;
        String signature;
        try {
            JSONObject req = new JSONObject(new String(readBody(ex), StandardCharsets.UTF_8));
            appId = req.getString("app_id");
            uuid = req.getString("uuid");
            timestamp = req.getLong("timestamp");
            signature = req.getString("signature");
        } catch (JSONException e) {
            sendJson(ex, 400, ng("malformed request"));
            return;
        }
        String secret;
        synchronized (this) {
            secret = apps.get(appId);
        }
        long now = System.currentTimeMillis() / 1000L;
        if (secret == null) {
            sendJson(ex, 401, ng("unknown app"));
            return;
        }
        if (Math.abs(now - timestamp) > TIMESTAMP_WINDOW_SECONDS) {
            sendJson(ex, 401, ng("stale timestamp"));
            return;
        }
        if (!hmacHex(secret, appId + ":" + uuid + ":" + timestamp).equalsIgnoreCase(signature)) {
            sendJson(ex, 401, ng("bad signature"));
            return;
        }
        try {
            JSONObject res = new JSONObject();
            res.put("result", "OK");
            res.put("message", "authenticated");
            synchronized (this) {
                online.add(client);
                if (landingPages.isEmpty()) {
                    res.put("lp_urls", JSONObject.NULL);
                } else {
                    JSONArray lp = new JSONArray();
                    for (Map.Entry<String, String> e : landingPages.entrySet()) {
                        JSONObject o = new JSONObject();
                        o.put("lang", e.getKey() == null ? JSONObject.NULL : e.getKey());
                        o.put("url", e.getValue());
                        lp.put(o);
                    }
                    res.put("lp_urls", lp);
                }
            }
            sendJson(ex, 200, res);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ng(String message) {
        try {
            return new JSONObject().put("result", "NG").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacHex(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static String charsetOf(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                    return p.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    private static Map<String, String> parseForm(byte[] body, String charset) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
            form.put(key, value);
        }
        return form;
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", body.toString());
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
