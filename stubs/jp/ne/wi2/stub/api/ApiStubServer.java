// Stand-in for the app's backend (the API that ApiAccessorImpl calls; not served): a small HTTP
// server on 127.0.0.1 built on the JDK's com.sun.net.httpserver. It answers the account/* and
// feature/* paths with the methods, bodies and JSON field names the app's DTOs send and its VOs
// read, keeping devices, tokens, accounts, notices, settings and purchases in memory
// (ApiStubStore) and computing every answer from the request. The HTTP status is the answer
// code the app reads (MainThreadCallback copies it into "response_code"). Session URLs point at
// plain HTML pages on this same server.
package jp.ne.wi2.stub.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ne.wi2.stub.api.ApiStubStore.Account;
import jp.ne.wi2.stub.api.ApiStubStore.Device;
import jp.ne.wi2.stub.api.ApiStubStore.Grant;
import jp.ne.wi2.stub.api.ApiStubStore.Mail;
import jp.ne.wi2.stub.api.ApiStubStore.Notice;
import jp.ne.wi2.stub.api.ApiStubStore.PendingRegistration;
import jp.ne.wi2.stub.api.ApiStubStore.Product;
import jp.ne.wi2.stub.api.ApiStubStore.Purchase;
import jp.ne.wi2.stub.api.ApiStubStore.Token;
import jp.ne.wi2.stub.api.ApiStubStore.WebSession;

/**
 * The API stand-in server. {@code new ApiStubServer(port).start()} listens on 127.0.0.1 (port 0 =
 * any free port); the app's api_url names {@code http://127.0.0.1:<port>/}, and ApiAccessorImpl
 * joins it with paths such as "account/status?fields=...", so the paths sit at the root.
 */
public final class ApiStubServer {

    /** Mail registration link lifetime (UserProfileSettingActivity allows 30 minutes). */
    private static final long REGISTRATION_MILLIS = 30L * 60 * 1000;
    private static final long GRANT_MILLIS = 10L * 60 * 1000;
    private static final long SESSION_MILLIS = 30L * 60 * 1000;
    private static final int LOCK_AFTER_FAILURES = 5;
    private static final List<String> URL_TYPES = java.util.Arrays.asList("termsofsignup", "termsoftoll",
            "termsofwicert", "macmanagement", "cardupdate", "cardsettlement", "cardticket",
            "purchasehistory", "ssidlist", "stainput");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final ApiStubStore store = new ApiStubStore();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> heldAnswers = new LinkedHashMap<>();
    private final KeyPair purchaseKey;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile int boundPort;

    /** @param port port to listen on at 127.0.0.1; 0 picks a free one */
    public ApiStubServer(int port) {
        this.requestedPort = port;
        try {
            // The key pair is made anew for each server instance, so a receipt signature that
            // Google Play made with the app's licence key never verifies here, unlike with Google
            // Play. Only signatures from signPurchase on this same running instance pass receipt.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            purchaseKey = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a server on the given port (0 = any free port). */
    public static ApiStubServer start(int port) throws IOException {
        return new ApiStubServer(port).start();
    }

    public synchronized ApiStubServer start() throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
        boundPort = server.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port the server listens on (the requested one before start). */
    public int port() {
        return boundPort != 0 ? boundPort : requestedPort;
    }

    /** The value the app's api_url should hold, e.g. "http://127.0.0.1:18080/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    // ---------------------------------------------------------------- seed / inspect (tests)

    /**
     * The app's R.string.suffix: a token request's password must be its username followed by it.
     * While unset, any non-empty suffix after the username is accepted.
     */
    public void setClientSuffix(String suffix) {
        synchronized (store) {
            store.clientSuffix = suffix;
        }
    }

    /** Lifetime of newly issued access tokens, in seconds (default 3600). */
    public void setAccessTokenLifetime(int seconds) {
        synchronized (store) {
            store.accessTokenSeconds = seconds;
        }
    }

    /** Expires every access token issued so far; the next call with one is answered 401. */
    public void expireAccessTokens() {
        synchronized (store) {
            for (Token t : store.tokens.values()) {
                if (!t.refresh) {
                    t.expiresAt = System.currentTimeMillis() - 1;
                }
            }
        }
    }

    /** Expires one access token. */
    public void expireAccessToken(String accessToken) {
        synchronized (store) {
            Token t = store.tokens.get(accessToken);
            if (t != null) {
                t.expiresAt = System.currentTimeMillis() - 1;
            }
        }
    }

    /**
     * Adds an account. status is Consts.AccountStatus ("2" trial, "3" free, "4" paid, "5" waiting
     * for billing), planType Consts.PlanType, serviceId Consts.ServiceId. A paid account pays by
     * credit card for a month from today. password may be null (SNS-only account).
     *
     * @return the account's user_id
     */
    public String addAccount(String email, String password, String status, int serviceId, int planType) {
        synchronized (store) {
            Account a = store.newAccount(email, password, status, serviceId, planType);
            if (ApiStubStore.PAID_MEMBER.equals(status)) {
                a.paymentType = ApiStubStore.PAY_CARD;
                a.period = LocalDate.now().plusMonths(1).format(ApiStubStore.DAY);
            } else if (ApiStubStore.FREE_TRIAL.equals(status)) {
                a.period = LocalDate.now().plusDays(30).format(ApiStubStore.DAY);
            }
            if (ApiStubStore.NOT_BILLING.equals(status)) {
                a.requestPay = 1;
            }
            return a.userId;
        }
    }

    /**
     * Links an outside identity to an account: kind is an SNS type ("line", "facebook", "google",
     * "yahoo", "twitter", "apple"; id = the token the app sends, for "yahoo" the Yahoo ID) or "auid",
     * "gakunin", "econnect".
     */
    public void linkIdentity(String email, String kind, String id) {
        synchronized (store) {
            Account a = requireAccount(email);
            a.identities.add(kind + ":" + id);
            if (!"auid".equals(kind) && !"gakunin".equals(kind) && !"econnect".equals(kind)) {
                a.snsTypes.add(kind);
            }
        }
    }

    /** A Yahoo ID that the sign-in page (yconnect/v2/authorization) accepts with this password. */
    public void addYahooUser(String yahooId, String password) {
        synchronized (store) {
            store.yahooUsers.put(yahooId, password);
        }
    }

    /** Lets account/revival bring the account back to a business service. */
    public void setRevivableService(String email, int serviceId) {
        synchronized (store) {
            requireAccount(email).revivableServiceId = serviceId;
        }
    }

    /** Holds the next answer to request ("METHOD /path", e.g. "GET /account/status") for millis, as a slow network would. */
    public void delayNextAnswer(String request, int millis) {
        synchronized (heldAnswers) {
            heldAnswers.put(request, millis);
        }
    }

    /** Sets the account's birthday (yyyy-MM-dd), as the user info screen would. */
    public void setBirthday(String email, String birthday) {
        synchronized (store) {
            requireAccount(email).birthday = birthday;
        }
    }

    /** Adds a notice for everyone. actionType is Consts.ActionType ("1".."5"). */
    public long addNotice(String title, String message, String actionType, String url) {
        return addNoticeFor(null, title, message, actionType, url);
    }

    /** Adds a notice for one account (email), or for everyone when email is null. */
    public long addNoticeFor(String email, String title, String message, String actionType, String url) {
        synchronized (store) {
            Notice n = new Notice();
            n.id = store.nextNoticeId++;
            n.type = 1;
            n.title = title;
            n.message = message;
            n.actionType = actionType;
            n.url = url == null ? "" : url;
            n.deliveryDate = java.time.LocalDateTime.now().format(ApiStubStore.MINUTE_DASH);
            n.userId = email == null ? null : requireAccount(email).userId;
            store.notices.add(n);
            return n.id;
        }
    }

    /** Whether the account (email) has read the notice. */
    public boolean isNoticeRead(long noticeId, String email) {
        synchronized (store) {
            String key = "u:" + requireAccount(email).userId;
            for (Notice n : store.notices) {
                if (n.id == noticeId) {
                    return n.readBy.contains(key);
                }
            }
            return false;
        }
    }

    /** The latest app version feature/version announces; force makes the update mandatory. */
    public void setLatestAppVersion(String version, boolean force) {
        synchronized (store) {
            store.requiredVersion = version;
            store.updateType = force ? "force" : "optional";
        }
    }

    /** Adds an SSID to the Free Wi-Fi master; its update date changes. */
    public void addFreeWifi(String ssid, boolean secure) {
        synchronized (store) {
            store.freeWifi.add(new String[]{ssid, String.valueOf(secure)});
            store.freeWifiUpdateDate = java.time.LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSS", Locale.US));
        }
    }

    /** A Gakunin login token for the academic identity eppn (what the Gakunin login hands the app). */
    public String issueGakuninToken(String eppn) {
        synchronized (store) {
            return store.newGrant("gakunin", eppn, GRANT_MILLIS).value;
        }
    }

    /** An eConnect login state for the partner user id. */
    public String issueEconnectState(String partnerUserId) {
        synchronized (store) {
            return store.newGrant("econnect", partnerUserId, GRANT_MILLIS).value;
        }
    }

    /**
     * Signs the au ID user into an account/oidc/begin state, as the login page does.
     *
     * @return the authorization code for account/oidc/login, or null for an unknown state
     */
    public String authorizeOidc(String state, String auId) {
        synchronized (store) {
            Grant s = store.grant("oidc-state", state);
            if (s == null) {
                return null;
            }
            Grant code = store.newGrant("oidc-code", auId, GRANT_MILLIS);
            code.redirectUri = state;
            return code.value;
        }
    }

    /**
     * Signs a store purchase (the receipt JSON, as Google Play would): account/purchase/receipt
     * accepts only receipts whose signature verifies with this server's key.
     */
    public String signPurchase(String receiptJson) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(purchaseKey.getPrivate());
            s.update(receiptJson.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A snapshot of an account (email), or null: user_id, status, service_id, plan_type, ... */
    public Map<String, Object> account(String email) {
        synchronized (store) {
            Account a = store.accountByEmail(email);
            if (a == null) {
                return null;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("user_id", a.userId);
            m.put("email", a.email);
            m.put("status", a.status);
            m.put("service_id", a.serviceId);
            m.put("plan_type", a.planType);
            m.put("payment_type", a.paymentType);
            m.put("period", a.period);
            m.put("cancellation", a.cancellationPayment);
            m.put("birthday", a.birthday);
            m.put("gender", a.gender);
            List<String> ids = new ArrayList<>();
            for (Device d : a.devices) {
                ids.add(d.deviceId);
            }
            m.put("devices", ids);
            m.put("purchases", a.purchases.size());
            m.put("contacts", a.contacts.size());
            return m;
        }
    }

    /** Whether an account was withdrawn (account/cancellation type "agreement"). */
    public boolean isDeleted(String userId) {
        synchronized (store) {
            for (Account a : store.accounts) {
                if (a.userId.equals(userId)) {
                    return a.deleted;
                }
            }
            return false;
        }
    }

    /** Number of devices the server knows (one per token username). */
    public int deviceCount() {
        synchronized (store) {
            return store.devices.size();
        }
    }

    /** The user_id of the account a device is linked to, or null. */
    public String userIdOfDevice(String deviceId) {
        synchronized (store) {
            Device d = store.devices.get(deviceId);
            return d == null || d.account == null ? null : d.account.userId;
        }
    }

    /** A field the device last sent with account/device (e.g. "push_token"), or null. */
    public String deviceField(String deviceId, String name) {
        synchronized (store) {
            Device d = store.devices.get(deviceId);
            return d == null ? null : d.info.get(name);
        }
    }

    /** The mails sent to an address, oldest first, as "kind to address {params}". */
    public List<String> mailsTo(String address) {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (Mail m : store.mails) {
                if (m.to.equalsIgnoreCase(address)) {
                    list.add(m.toString());
                }
            }
            return list;
        }
    }

    /**
     * A parameter of the latest mail to an address: "email" (registration link hash), "token"
     * (password reset), "code" (mail address change).
     */
    public String lastMailParam(String address, String name) {
        synchronized (store) {
            for (int i = store.mails.size() - 1; i >= 0; i--) {
                Mail m = store.mails.get(i);
                if (m.to.equalsIgnoreCase(address) && m.params.containsKey(name)) {
                    return m.params.get(name);
                }
            }
            return null;
        }
    }

    /** Requests answered so far, as "METHOD /path?query -> status". */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    private Account requireAccount(String email) {
        Account a = store.accountByEmail(email);
        if (a == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        return a;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A parsed request. */
    private static final class Req {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        Headers headers;
        String body = "";

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }

        Map<String, String> form() {
            return parseQuery(body);
        }
    }

    /** An answer. */
    private static final class Resp {
        int status;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new LinkedHashMap<>();
    }

    private void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        Req req = new Req();
        try {
            req.method = ex.getRequestMethod().toUpperCase(Locale.US);
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            req.path = URLDecoder.decode(path, "UTF-8");
            req.query = parseQuery(uri.getRawQuery());
            req.headers = ex.getRequestHeaders();
            req.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (store) {
                resp = route(req);
            }
        } catch (Exception e) {
            resp = json(500, error("server_error", String.valueOf(e)));
        }
        String request = req.method + " /" + req.path;
        Integer held;
        synchronized (heldAnswers) {
            held = heldAnswers.remove(request);
        }
        if (held != null) {
            try {
                Thread.sleep(held);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        requestLog.add(request
                + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "")
                + " -> " + resp.status);
        Headers h = ex.getResponseHeaders();
        h.set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        for (Map.Entry<String, String> e : resp.headers.entrySet()) {
            h.set(e.getKey(), e.getValue());
        }
        boolean noBody = resp.status == 204 || resp.status == 304 || resp.body.length == 0
                || "HEAD".equals(req.method);
        if (!noBody) {
            h.set("Content-Type", resp.contentType);
        }
        ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(resp.body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                map.put(k, v);
            }
        }
        return map;
    }

    private static Resp json(int status, JsonElement body) {
        Resp r = new Resp();
        r.status = status;
        if (body != null && status != 204) {
            r.body = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        }
        return r;
    }

    private static Resp html(int status, String title, String bodyHtml) {
        Resp r = new Resp();
        r.status = status;
        r.contentType = "text/html; charset=utf-8";
        r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + bodyHtml + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** A login page's answer that sends the browser on to target. */
    private static Resp redirect(String title, String target) {
        Resp r = html(302, title, "<a href=\"" + esc(target) + "\">continue</a>");
        r.headers.put("Location", target);
        return r;
    }

    private static JsonObject error(String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_description", description);
        return o;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) {
                o.add(k, null);
            } else if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject o, String key, int def) {
        String s = str(o, key);
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Resp unauthorized() {
        return json(401, error("invalid_token", "The access token is missing, unknown or expired."));
    }

    /** The device behind the request's "Authorization: Bearer" access token, or null. */
    private Device auth(Req r) {
        String h = r.headers.getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) {
            return null;
        }
        Token t = store.tokens.get(h.substring("Bearer ".length()).trim());
        if (t == null || t.refresh || t.expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return t.device;
    }

    /** The device's live account (settled), or null. */
    private Account accountOf(Device d) {
        if (d.account == null || d.account.deleted) {
            return null;
        }
        store.settle(d.account);
        return d.account;
    }

    // ---------------------------------------------------------------- routing

    private Resp route(Req r) {
        String p = r.path;
        String m = r.method;
        // Pages of this server (session URLs, au ID, Gakunin and eConnect logins) need no token.
        if (p.equals("web/gakunin/osaka/login")) {
            return partnerLoginPage(r, "gakunin", "eppn");
        }
        if (p.equals("econnect/login")) {
            return partnerLoginPage(r, "econnect", "partner_id");
        }
        if (p.equals("web/password_reset/request_input") || p.equals("web/password_reset/input")) {
            return passwordResetPage(r, p.endsWith("request_input"));
        }
        if (p.equals("web/select_plan") || p.equals("web/select_upgrade_plan")) {
            return planPage(r, p.substring(4));
        }
        if (p.startsWith("web/")) {
            return web(r, p.substring(4));
        }
        if (p.equals("yconnect/v2/authorization")) {
            return yahooAuthorization(r);
        }
        if (p.equals("oidc/authorize")) {
            return oidcAuthorize(r);
        }
        // The Home area tab's page (R.string.url_wifi_area) needs no token either.
        if (p.equals("area")) {
            return areaPage();
        }
        if (p.equals("account/token")) {
            return "POST".equals(m) ? token(r) : json(405, error("method_not_allowed", m));
        }
        if (!knownPath(p)) {
            return json(404, error("not_found", p));
        }
        Device d = auth(r);
        if (d == null) {
            return unauthorized();
        }
        switch (m + " " + p) {
            case "POST account": return subscribeClient(d);
            case "PUT account/user": return subscribeAccount(r, d);
            case "PATCH account/user": return updateAccount(r, d);
            case "POST account/login": return login(r, d);
            case "POST account/remaind": return remind(r);
            case "POST account/resetpass": return resetPassword(r);
            case "POST account/oidc/begin": return oidcBegin(r, d);
            case "POST account/oidc/login": return oidcLogin(r, d);
            case "POST account/econnect/login": return partnerLogin(r, d, "econnect", "state", false);
            case "POST account/econnect/regist": return partnerLogin(r, d, "econnect", "state", true);
            case "POST account/gakunin/login": return partnerLogin(r, d, "gakunin", "token", false);
            case "POST account/gakunin/regist": return partnerLogin(r, d, "gakunin", "token", true);
            case "GET account/status": return status(d);
            case "PUT account/device": return device(r, d, true);
            case "PATCH account/device": return device(r, d, false);
            case "GET account/deviceInfo": return deviceInfo(d);
            case "GET account/profile": return profile(r, d);
            case "POST account/contact": return contact(r, d);
            case "PUT account/cancellation": return cancellation(r, d);
            case "POST account/revival": return revival(d);
            case "POST account/servicejudg": return serviceJudge(d);
            case "GET account/sessionurl": return sessionUrl(r, d);
            case "GET account/purchase/purchasable": return purchasable(r, d);
            case "GET account/purchase/purchased": return purchased(d);
            case "POST account/purchase/receipt": return receipt(r, d);
            case "GET account/app_review": return appReview(r, d);
            case "PUT account/app_review": return registerAppReview(r, d);
            case "GET feature/version": return version(r);
            case "GET feature/update": return update();
            case "GET feature/master": return master(r);
            case "GET feature/fringe_setting": return fringe(r);
            case "GET feature/notice": return noticeList(r, d);
            case "GET feature/notice/detail": return noticeDetail(r, d);
            case "GET feature/session": return session(d);
            case "POST feature/setting": return setting(r, d);
            case "PUT feature/wifi": return wifi(r, d, true);
            case "PATCH feature/wifi": return wifi(r, d, false);
            case "PUT feature/connect/tms": return connectTms(r, d);
            case "GET feature/tms": return tmsMonthly(r, d, true);
            case "GET feature/tms_wifi": return tmsMonthly(r, d, false);
            case "GET feature/tms/pastmonth": return tmsPast(r, d);
            case "GET feature/past_tms_wifi": return tmsPast(r, d);
            case "GET feature/vpn/probe": return probe(r, d, true);
            case "GET feature/vpn/probe_00000": return probe(r, d, false);
            case "GET feature/track_send_judge": return trackSendJudge(d);
            default: return json(405, error("method_not_allowed", m + " " + p));
        }
    }

    private static boolean knownPath(String p) {
        switch (p) {
            case "account": case "account/user": case "account/login": case "account/remaind":
            case "account/resetpass": case "account/oidc/begin": case "account/oidc/login":
            case "account/econnect/login": case "account/econnect/regist": case "account/gakunin/login":
            case "account/gakunin/regist": case "account/status": case "account/device":
            case "account/deviceInfo": case "account/profile": case "account/contact":
            case "account/cancellation": case "account/revival": case "account/servicejudg":
            case "account/sessionurl": case "account/purchase/purchasable":
            case "account/purchase/purchased": case "account/purchase/receipt": case "account/app_review":
            case "feature/version": case "feature/update": case "feature/master":
            case "feature/fringe_setting": case "feature/notice": case "feature/notice/detail":
            case "feature/session": case "feature/setting": case "feature/wifi":
            case "feature/connect/tms": case "feature/tms": case "feature/tms_wifi":
            case "feature/tms/pastmonth": case "feature/past_tms_wifi": case "feature/vpn/probe":
            case "feature/vpn/probe_00000": case "feature/track_send_judge":
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- account/token

    /**
     * OAuth token endpoint. grant_type "password": username is the device id, password the id
     * followed by the app's suffix; an unknown username registers a new device. grant_type
     * "refresh_token" swaps a live refresh token for a new pair. Success is 201; a refused grant
     * is 400 (never 401, which the app would answer by asking for a token again).
     */
    private Resp token(Req r) {
        JsonObject b = r.json();
        String grant = str(b, "grant_type");
        Device device;
        if ("password".equals(grant)) {
            String user = str(b, "username");
            String pass = str(b, "password");
            if (blank(user) || pass == null) {
                return json(400, error("invalid_request", "username and password are required"));
            }
            boolean ok = store.clientSuffix != null ? pass.equals(user + store.clientSuffix)
                    : pass.startsWith(user) && pass.length() > user.length();
            if (!ok) {
                return json(400, error("invalid_client", "wrong client secret"));
            }
            device = store.devices.get(user);
            if (device == null) {
                device = store.newDevice(user);
            }
        } else if ("refresh_token".equals(grant)) {
            Token t = store.tokens.get(str(b, "refresh_token"));
            if (t == null || !t.refresh || t.expiresAt <= System.currentTimeMillis()) {
                return json(400, error("invalid_grant", "unknown or expired refresh token"));
            }
            store.tokens.remove(t.value);
            device = t.device;
        } else {
            return json(400, error("unsupported_grant_type", String.valueOf(grant)));
        }
        Token access = store.issueToken(device, false);
        Token refresh = store.issueToken(device, true);
        return json(201, obj("access_token", access.value, "token_type", "bearer",
                "expires_in", store.accessTokenSeconds, "refresh_token", refresh.value));
    }

    // ---------------------------------------------------------------- devices

    private Resp subscribeClient(Device d) {
        boolean created = !d.client;
        d.client = true;
        return json(created ? 201 : 200, obj("client_id", String.valueOf(d.number)));
    }

    /** PUT registers the device record (201, or 200 when already registered); PATCH updates it. */
    private Resp device(Req r, Device d, boolean subscribe) {
        JsonObject b = r.json();
        String id = str(b, "device_id");
        if (blank(id) || !id.equals(d.deviceId)) {
            return json(400, error("invalid_device", "device_id does not match the token"));
        }
        if (!subscribe && !d.registered) {
            return json(404, error("not_registered", id));
        }
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            d.info.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
        }
        boolean created = subscribe && !d.registered;
        d.registered = true;
        return json(created ? 201 : 200, obj("id", String.valueOf(d.number), "device_id", d.deviceId));
    }

    private Resp deviceInfo(Device d) {
        Account a = accountOf(d);
        JsonArray list = new JsonArray();
        for (Device x : a != null ? a.devices : Collections.singletonList(d)) {
            list.add(obj("id", String.valueOf(x.number), "device_id", x.deviceId,
                    "os_type", x.info.getOrDefault("os_type", ""), "model", x.info.getOrDefault("model", ""),
                    "app_version", x.info.getOrDefault("app_version", "")));
        }
        return json(200, list);
    }

    /** The Wi-Fi profile (plist XML) of the device's account. */
    private Resp profile(Req r, Device d) {
        String type = r.query.getOrDefault("type", "");
        if (!type.isEmpty() && !type.equals("gigazoextended") && !type.equals("econnect")
                && !type.equals("econnectextended")) {
            return json(400, error("invalid_type", type));
        }
        Resp resp = new Resp();
        resp.status = 200;
        resp.contentType = "application/x-apple-aspen-config; charset=utf-8";
        resp.body = ApiStubProfile.build(accountOf(d), type).getBytes(StandardCharsets.UTF_8);
        return resp;
    }

    // ---------------------------------------------------------------- sign-up and login

    /**
     * account/user PUT. With sns.type/token: SNS sign-up (201). With temp_email: starts a mail
     * registration and mails the link (201). With email and password: completes that registration
     * within 30 minutes (201). 412 address or identity already registered, 413 this device already
     * has an account, 423 the address waits for another device's registration, 404 no registration
     * started, 410 registration expired.
     */
    private Resp subscribeAccount(Req r, Device d) {
        JsonObject b = r.json();
        JsonObject sns = b.has("sns") && b.get("sns").isJsonObject() ? b.getAsJsonObject("sns") : new JsonObject();
        String snsType = str(sns, "type");
        String snsToken = snsIdentity(snsType, str(sns, "token"));
        String tempEmail = str(b, "temp_email");
        String email = str(b, "email");
        String password = str(b, "password");
        boolean hasAccount = accountOf(d) != null;

        if (!blank(snsType) && !blank(snsToken)) {
            if (store.accountByIdentity(snsType, snsToken) != null) {
                return json(412, error("already_registered", snsType));
            }
            if (hasAccount) {
                return json(413, error("device_has_account", d.deviceId));
            }
            int requestPay = num(b, "request_pay", 0);
            Account a = store.newAccount(null, null, requestPay == 1 ? ApiStubStore.NOT_BILLING : ApiStubStore.FREE_PLAN,
                    num(b, "service_id", 0), ApiStubStore.PLAN_FREE);
            a.requestPay = requestPay;
            a.menuId = num(b, "menuId", 0);
            a.identities.add(snsType + ":" + snsToken);
            a.snsTypes.add(snsType);
            applyProfile(a, b);
            store.link(d, a);
            return json(201, obj("user_id", a.userId, "status", a.status));
        }
        if (!blank(tempEmail)) {
            if (!tempEmail.contains("@")) {
                return json(400, error("invalid_email", tempEmail));
            }
            if (hasAccount) {
                return json(413, error("device_has_account", d.deviceId));
            }
            if (store.accountByEmail(tempEmail) != null) {
                return json(412, error("already_registered", tempEmail));
            }
            PendingRegistration old = store.pending.get(tempEmail.toLowerCase(Locale.US));
            if (old != null && old.device != d && System.currentTimeMillis() - old.createdAt < REGISTRATION_MILLIS) {
                return json(423, error("temporary_registered", tempEmail));
            }
            PendingRegistration p = new PendingRegistration();
            p.email = tempEmail;
            p.device = d;
            p.serviceId = num(b, "service_id", 0);
            p.menuId = num(b, "menuId", 0);
            p.requestPay = num(b, "request_pay", 0);
            p.createdAt = System.currentTimeMillis();
            p.hash = sha256(tempEmail + "psaapp");
            store.pending.put(tempEmail.toLowerCase(Locale.US), p);
            Mail m = store.mail(tempEmail, "registration");
            m.params.put("email", p.hash);
            m.params.put("expires_in_minutes", "30");
            return json(201, obj("temp_email", tempEmail));
        }
        if (!blank(email) && !blank(password)) {
            PendingRegistration p = store.pending.get(email.toLowerCase(Locale.US));
            if (p == null) {
                return json(404, error("registration_not_found", email));
            }
            if (System.currentTimeMillis() - p.createdAt >= REGISTRATION_MILLIS) {
                store.pending.remove(email.toLowerCase(Locale.US));
                return json(410, error("registration_expired", email));
            }
            if (store.accountByEmail(email) != null) {
                return json(412, error("already_registered", email));
            }
            if (hasAccount) {
                return json(413, error("device_has_account", d.deviceId));
            }
            if (password.length() < 6) {
                return json(400, error("invalid_password", "too short"));
            }
            store.pending.remove(email.toLowerCase(Locale.US));
            int serviceId = b.has("service_id") ? num(b, "service_id", p.serviceId) : p.serviceId;
            Account a = store.newAccount(p.email, password,
                    p.requestPay == 1 ? ApiStubStore.NOT_BILLING : ApiStubStore.FREE_PLAN, serviceId, ApiStubStore.PLAN_FREE);
            a.requestPay = p.requestPay;
            a.menuId = p.menuId;
            a.snsTypes.add("email");
            applyProfile(a, b);
            store.link(d, a);
            return json(201, obj("user_id", a.userId, "status", a.status));
        }
        return json(400, error("invalid_request", "sns, temp_email or email/password required"));
    }

    /** Copies birthday, gender, permission and email_permission from an account/user body. */
    private static String applyProfile(Account a, JsonObject b) {
        String birthday = str(b, "birthday");
        if (birthday != null) {
            a.birthday = birthday;
        }
        String gender = str(b, "gender");
        if (gender != null) {
            if (!gender.equals("male") && !gender.equals("female") && !gender.equals("none")) {
                return "gender";
            }
            a.gender = gender;
        }
        if (b.has("permission") && b.get("permission").isJsonObject()) {
            JsonObject p = b.getAsJsonObject("permission");
            a.advertisement = num(p, "advertisement", a.advertisement);
            a.analysis = num(p, "analysis", a.analysis);
        }
        a.emailPermission = num(b, "email_permission", a.emailPermission);
        return null;
    }

    /**
     * account/user PATCH. With confirmation_code: confirms a mail address change (200, 404 wrong
     * code). Otherwise updates the profile; a new address with email_conf_flag 1 is held until
     * confirmed and a code is mailed to it (412 address in use).
     */
    private Resp updateAccount(Req r, Device d) {
        Account a = accountOf(d);
        if (a == null) {
            return json(404, error("account_not_found", d.deviceId));
        }
        JsonObject b = r.json();
        String code = str(b, "confirmation_code");
        if (code != null) {
            if (a.pendingEmailCode == null || !a.pendingEmailCode.equals(code.trim())) {
                return json(404, error("invalid_code", "the confirmation code does not match"));
            }
            a.email = a.pendingEmail;
            a.pendingEmail = null;
            a.pendingEmailCode = null;
            return json(200, obj("email", a.email));
        }
        String email = str(b, "email");
        String password = str(b, "password");
        if (password != null && password.length() < 6) {
            return json(400, error("invalid_password", "too short"));
        }
        boolean changeMail = num(b, "email_conf_flag", 0) == 1 && !blank(email) && !email.equalsIgnoreCase(a.email);
        if (changeMail) {
            if (!email.contains("@")) {
                return json(400, error("invalid_email", email));
            }
            if (store.accountByEmail(email) != null) {
                return json(412, error("email_in_use", email));
            }
        }
        if (applyProfile(a, b) != null) {
            return json(400, error("invalid_gender", str(b, "gender")));
        }
        if (password != null) {
            a.password = password;
        }
        if (changeMail) {
            a.pendingEmail = email;
            a.pendingEmailCode = store.randomDigits(6);
            store.mail(email, "email_change").params.put("code", a.pendingEmailCode);
        }
        return json(200, obj("user_id", a.userId, "email_conf_flag", changeMail ? 1 : 0));
    }

    /**
     * account/login: type "email" or "user_id" with param1/param2 = id/password; type the SNS
     * provider ("line", "facebook", ...) with param1 = its token (or type "sns" with
     * param1/param2 = provider/token). 200 signed in (the device joins the account), 400 wrong
     * password, 403 locked after repeated failures, 404 unknown id, 405 SNS identity not
     * registered, 412 the account's device limit is reached.
     */
    private static final java.util.Set<String> SNS_PROVIDERS = new java.util.HashSet<>(
            java.util.Arrays.asList("line", "facebook", "google", "twitter", "yahoo", "apple"));

    private Resp login(Req r, Device d) {
        JsonObject b = r.json();
        String type = str(b, "type");
        String p1 = str(b, "param1");
        String p2 = str(b, "param2");
        boolean provider = SNS_PROVIDERS.contains(type);
        if (blank(type) || blank(p1) || (p2 == null && !provider)) {
            return json(400, error("invalid_request", "type, param1 and param2 are required"));
        }
        Account a;
        switch (provider ? "provider" : type) {
            case "provider":
                a = store.accountByIdentity(type, snsIdentity(type, p1));
                if (a == null) {
                    return json(405, error("not_registered", type));
                }
                break;
            case "email":
                a = store.accountByEmail(p1);
                break;
            case "user_id":
                a = store.accountByUserId(p1);
                break;
            case "sns":
                a = store.accountByIdentity(p1, snsIdentity(p1, p2));
                if (a == null) {
                    return json(405, error("not_registered", p1));
                }
                break;
            default:
                return json(400, error("invalid_type", type));
        }
        if (a == null) {
            return json(404, error("account_not_found", p1));
        }
        if (!"sns".equals(type) && !provider) {
            if (a.failedLogins >= LOCK_AFTER_FAILURES) {
                return json(403, error("account_locked", a.userId));
            }
            if (a.password == null || !a.password.equals(p2)) {
                a.failedLogins++;
                return a.failedLogins >= LOCK_AFTER_FAILURES ? json(403, error("account_locked", a.userId))
                        : json(400, error("invalid_credentials", "wrong id or password"));
            }
            a.failedLogins = 0;
        }
        return signIn(d, a);
    }

    /**
     * The identity an SNS token stands for: a Yahoo token ("<ID token> <access token>") stands for
     * the Yahoo ID its access token was issued to; other providers' tokens stand for themselves.
     */
    private String snsIdentity(String provider, String token) {
        if ("yahoo".equals(provider) && token != null) {
            Grant g = store.grant("yahoo-token", token.substring(token.lastIndexOf(' ') + 1));
            if (g != null && g.expiresAt > System.currentTimeMillis()) {
                return g.subject;
            }
        }
        return token;
    }

    private Resp signIn(Device d, Account a) {
        if (!a.devices.contains(d) && a.devices.size() >= store.deviceLimit) {
            return json(412, error("device_limit", String.valueOf(store.deviceLimit)));
        }
        store.link(d, a);
        store.settle(a);
        return json(200, obj("user_id", a.userId, "status", a.status));
    }

    /** account/remaind (form "email"): mails a password reset token; 404 unknown address. */
    private Resp remind(Req r) {
        String email = r.form().get("email");
        if (blank(email)) {
            return json(400, error("invalid_request", "email is required"));
        }
        Account a = store.accountByEmail(email);
        if (a == null) {
            return json(404, error("account_not_found", email));
        }
        String token = store.randomToken(12);
        store.resetTokens.put(token, a.userId);
        store.resetExpiry.put(token, System.currentTimeMillis() + REGISTRATION_MILLIS);
        store.mail(a.email, "password_reset").params.put("token", token);
        return json(200, obj("email", a.email));
    }

    /** account/resetpass: param1 the mailed reset token, param2 the new password. */
    private Resp resetPassword(Req r) {
        JsonObject b = r.json();
        String token = str(b, "param1");
        String password = str(b, "param2");
        if (blank(token) || blank(password)) {
            return json(400, error("invalid_request", "param1 (token) and param2 (password) are required"));
        }
        String userId = store.resetTokens.get(token);
        Account a = userId == null ? null : store.accountByUserId(userId);
        if (a == null) {
            return json(404, error("token_not_found", token));
        }
        if (store.resetExpiry.get(token) <= System.currentTimeMillis()) {
            store.resetTokens.remove(token);
            return json(410, error("token_expired", token));
        }
        if (password.length() < 6) {
            return json(400, error("invalid_password", "too short"));
        }
        store.resetTokens.remove(token);
        a.password = password;
        a.failedLogins = 0;
        return json(200, obj("user_id", a.userId));
    }

    /** account/oidc/begin: starts an au ID login; "uri" is this server's login page. */
    private Resp oidcBegin(Req r, Device d) {
        String redirect = str(r.json(), "redirect_uri");
        if (blank(redirect)) {
            return json(400, error("invalid_request", "redirect_uri is required"));
        }
        Grant g = store.newGrant("oidc-state", d.deviceId, GRANT_MILLIS);
        g.redirectUri = redirect;
        return json(200, obj("uri", baseUrl() + "oidc/authorize?state=" + g.value));
    }

    /**
     * account/oidc/login: 200 signed in, 400 unknown state or code, 402 expired, 404 no account
     * for the au ID, 412 device limit.
     */
    private Resp oidcLogin(Req r, Device d) {
        JsonObject b = r.json();
        Grant state = store.grant("oidc-state", str(b, "state"));
        Grant code = store.grant("oidc-code", str(b, "code"));
        if (state == null || code == null || !state.value.equals(code.redirectUri)) {
            return json(400, error("invalid_grant", "unknown state or code"));
        }
        long now = System.currentTimeMillis();
        if (state.expiresAt <= now || code.expiresAt <= now || code.used) {
            return json(402, error("session_expired", "the au ID login has expired"));
        }
        Account a = store.accountByIdentity("auid", code.subject);
        if (a == null) {
            return json(404, error("account_not_found", "no account for this au ID"));
        }
        Resp resp = signIn(d, a);
        if (resp.status == 200) {
            code.used = true;
            state.used = true;
        }
        return resp;
    }

    /**
     * Gakunin (token) and eConnect (state) login/regist. login: 200 signed in, 400 unknown value,
     * 402 expired or used, 405 no account yet (the app asks for the terms, then regist), 412
     * device limit.
     * regist: creates the account for the identity (200), 412 already registered.
     */
    private Resp partnerLogin(Req r, Device d, String kind, String field, boolean regist) {
        Grant g = store.grant(kind, str(r.json(), field));
        if (g == null) {
            return json(400, error("invalid_" + field, "unknown " + field));
        }
        if (g.used || g.expiresAt <= System.currentTimeMillis()) {
            return json(402, error("session_expired", kind + " login has expired"));
        }
        Account a = store.accountByIdentity(kind, g.subject);
        if (!regist) {
            if (a == null) {
                return json(405, error("terms_not_agreed", "register first"));
            }
        } else {
            if (a != null) {
                return json(412, error("already_registered", g.subject));
            }
            if ("gakunin".equals(kind)) {
                a = store.newAccount(null, null, ApiStubStore.FREE_PLAN, ApiStubStore.SERVICE_GAKUNIN, ApiStubStore.PLAN_FREE);
            } else {
                a = store.newAccount(null, null, ApiStubStore.PAID_MEMBER, ApiStubStore.SERVICE_ECONNECT, ApiStubStore.PLAN_ECONNECT);
            }
            a.identities.add(kind + ":" + g.subject);
        }
        Resp resp = signIn(d, a);
        if (resp.status == 200) {
            g.used = true;
        }
        return resp;
    }

    // ---------------------------------------------------------------- account state

    /**
     * account/status: the device's account under "associative_array" (all fields ClientStatusVo
     * reads). A device without an account is status "0" ("1" while a mail registration waits);
     * a device whose account was withdrawn elsewhere gets del_flg 1.
     */
    private Resp status(Device d) {
        JsonObject aa = new JsonObject();
        Account a = accountOf(d);
        if (a == null) {
            boolean waiting = false;
            for (PendingRegistration p : store.pending.values()) {
                waiting |= p.device == d && System.currentTimeMillis() - p.createdAt < REGISTRATION_MILLIS;
            }
            aa.addProperty("status", waiting ? ApiStubStore.TEMP_REGIST : ApiStubStore.NOT_MEMBER);
            aa.addProperty("user_id", "");
            aa.addProperty("del_flg", d.account != null && d.account.deleted ? 1 : 0);
            aa.addProperty("service_id", 0);
            aa.addProperty("plan_type", 0);
            aa.addProperty("unread_message", store.unread(d));
            return json(200, obj("associative_array", aa));
        }
        aa.addProperty("status", a.status);
        aa.addProperty("user_id", a.userId);
        aa.addProperty("email", a.email == null ? "" : a.email);
        aa.addProperty("service_id", a.serviceId);
        aa.addProperty("service_domain", a.serviceId == ApiStubStore.SERVICE_JCOM ? "J:COM" : "PSA");
        aa.addProperty("plan_type", a.planType);
        aa.addProperty("plan_name", ApiStubStore.planName(a.planType));
        aa.addProperty("menu_id", a.menuId);
        aa.addProperty("del_flg", 0);
        aa.addProperty("period", a.period);
        aa.addProperty("payment_type", a.paymentType);
        aa.add("cancellation", obj("payment", a.cancellationPayment, "agreement", ""));
        aa.add("agreement_info", obj("payment_type", a.paymentType, "agreement_start", a.agreementStart));
        JsonArray sns = new JsonArray();
        for (String id : a.identities) {
            int colon = id.indexOf(':');
            String kind = id.substring(0, colon);
            if (a.snsTypes.contains(kind)) {
                sns.add(obj("type", kind, "token", id.substring(colon + 1)));
            }
        }
        if (a.snsTypes.contains("email")) {
            sns.add(obj("type", "email", "token", ""));
        }
        aa.add("sns", sns);
        aa.addProperty("birthday", a.birthday);
        aa.addProperty("gender", a.gender);
        aa.add("permission", obj("advertisement", String.valueOf(a.advertisement), "analysis", String.valueOf(a.analysis)));
        aa.addProperty("email_permission", String.valueOf(a.emailPermission));
        int trialLimit = 0;
        if (ApiStubStore.FREE_TRIAL.equals(a.status) && !a.period.isEmpty()) {
            trialLimit = (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(a.period, ApiStubStore.DAY)));
        }
        aa.addProperty("trial_limit", trialLimit);
        aa.addProperty("banner_type", 0);
        aa.addProperty("unread_message", store.unread(d));
        aa.addProperty("is_password", a.password != null ? 1 : 0);
        aa.addProperty("macaddress_regist_max", store.macAddressMax);
        aa.addProperty("ticket_use_end", "");
        aa.addProperty("past_sales_agree", 1);
        return json(200, obj("associative_array", aa));
    }

    /** account/contact: stores the inquiry (200); 400 without contact_text. */
    private Resp contact(Req r, Device d) {
        JsonObject b = r.json();
        if (blank(str(b, "contact_text"))) {
            return json(400, error("invalid_request", "contact_text is required"));
        }
        Map<String, String> c = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            c.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
        }
        c.put("device_id", d.deviceId);
        Account a = accountOf(d);
        if (a != null) {
            a.contacts.add(c);
        }
        return json(200, obj("contact_id", String.valueOf(System.identityHashCode(c))));
    }

    /**
     * account/cancellation. type "agreement" mode "on": withdraws the account (200; 412 while a
     * store subscription still runs). type "payment" mode "on": stops the paid plan at the end of
     * its period (200; 400 not paid or already stopping; 412 paid through a store, which must be
     * stopped there). type "payment" mode "off": withdraws the stop (200; 400 none pending).
     */
    private Resp cancellation(Req r, Device d) {
        Account a = accountOf(d);
        if (a == null) {
            return json(404, error("account_not_found", d.deviceId));
        }
        JsonObject b = r.json();
        String type = str(b, "type");
        String mode = str(b, "mode");
        boolean viaStore = ApiStubStore.PAY_GOOGLE.equals(a.paymentType) || ApiStubStore.PAY_ITUNES.equals(a.paymentType);
        boolean paid = ApiStubStore.PAID_MEMBER.equals(a.status);
        if ("agreement".equals(type) && "on".equals(mode)) {
            if (paid && viaStore && a.cancellationPayment.isEmpty()) {
                return json(412, error("store_subscription", "stop the store subscription first"));
            }
            a.deleted = true;
            a.devices.remove(d);
            d.account = null;
            return json(200, obj("user_id", a.userId));
        }
        if ("payment".equals(type) && "on".equals(mode)) {
            if (!paid || !a.cancellationPayment.isEmpty()) {
                return json(400, error("invalid_state", "nothing to stop"));
            }
            if (viaStore) {
                return json(412, error("store_settlement", a.paymentType));
            }
            a.cancellationPayment = !a.period.isEmpty() ? a.period : LocalDate.now().format(ApiStubStore.DAY);
            return json(200, obj("cancellation", a.cancellationPayment));
        }
        if ("payment".equals(type) && "off".equals(mode)) {
            if (a.cancellationPayment.isEmpty()) {
                return json(400, error("invalid_state", "no stop pending"));
            }
            if (viaStore) {
                return json(412, error("store_settlement", a.paymentType));
            }
            a.cancellationPayment = "";
            return json(200, obj("cancellation", ""));
        }
        return json(400, error("invalid_request", type + "/" + mode));
    }

    /** account/revival: brings back the business service ("service_id"), or "" when none. */
    private Resp revival(Device d) {
        Account a = accountOf(d);
        if (a == null) {
            return json(404, error("account_not_found", d.deviceId));
        }
        if (a.revivableServiceId == null) {
            return json(200, obj("service_id", ""));
        }
        a.serviceId = a.revivableServiceId;
        a.revivableServiceId = null;
        a.status = ApiStubStore.FREE_PLAN;
        a.planType = ApiStubStore.PLAN_FREE;
        a.paymentType = ApiStubStore.PAY_FREE;
        a.cancellationPayment = "";
        return json(200, obj("service_id", String.valueOf(a.serviceId)));
    }

    /** account/servicejudg: the service the device signs up to (its account's, else Wi2). */
    private Resp serviceJudge(Device d) {
        Account a = accountOf(d);
        return json(200, obj("service_id", a != null ? a.serviceId : ApiStubStore.SERVICE_WI2));
    }

    /** account/sessionurl?url_type=: a URL of this server's page for that screen, with a session. */
    private Resp sessionUrl(Req r, Device d) {
        String type = r.query.get("url_type");
        Account a = accountOf(d);
        if (a == null) {
            return json(404, error("account_not_found", d.deviceId));
        }
        if (type == null || !URL_TYPES.contains(type)) {
            return json(400, error("invalid_url_type", String.valueOf(type)));
        }
        WebSession s = newSession(d, a);
        return json(200, obj("url", baseUrl() + "web/" + type + "?session_id=" + s.id, "url_type", type));
    }

    /** feature/session: a session id for pages opened with it. */
    private Resp session(Device d) {
        Account a = accountOf(d);
        if (a == null) {
            return json(404, error("account_not_found", d.deviceId));
        }
        return json(200, obj("session_id", newSession(d, a).id));
    }

    private WebSession newSession(Device d, Account a) {
        WebSession s = new WebSession();
        s.id = store.randomToken(16);
        s.account = a;
        s.device = d;
        s.expiresAt = System.currentTimeMillis() + SESSION_MILLIS;
        store.sessions.put(s.id, s);
        return s;
    }

    // ---------------------------------------------------------------- purchases

    /** account/purchase/purchasable?request_pay=: products by kind; 204 nothing to buy. */
    private Resp purchasable(Req r, Device d) {
        Account a = accountOf(d);
        if (a == null) {
            return json(404, error("account_not_found", d.deviceId));
        }
        int requestPay;
        try {
            requestPay = Integer.parseInt(r.query.getOrDefault("request_pay", ""));
        } catch (NumberFormatException e) {
            return json(400, error("invalid_request_pay", r.query.get("request_pay")));
        }
        if (ApiStubStore.PAID_MEMBER.equals(a.status)) {
            return json(204, null);
        }
        JsonObject o = new JsonObject();
        o.add("subscription", new JsonArray());
        o.add("creditcard", new JsonArray());
        o.add("ticket", new JsonArray());
        int count = 0;
        for (Product p : store.products) {
            if (p.requestPay == requestPay) {
                o.getAsJsonArray(p.kind).add(obj("product_id", p.productId, "price", p.price,
                        "price_before_tax", p.priceWithTax));
                count++;
            }
        }
        return count == 0 ? json(204, null) : json(200, o);
    }

    private Resp purchased(Device d) {
        Account a = accountOf(d);
        if (a == null) {
            return json(404, error("account_not_found", d.deviceId));
        }
        JsonArray list = new JsonArray();
        for (Purchase p : a.purchases) {
            list.add(obj("product_id", p.productId, "type", p.type, "order_id", p.orderId,
                    "payment_type", p.paymentType, "purchase_date", p.purchaseDate));
        }
        return json(200, list);
    }

    /**
     * account/purchase/receipt: a store receipt (JSON with productId and purchaseToken) signed
     * with this server's key (see signPurchase). 200 the plan is paid through the store, 400
     * missing fields, 404 no account, 405 not a product of that type, 412 bad signature or
     * receipt, or a receipt used by another account.
     */
    private Resp receipt(Req r, Device d) {
        Account a = accountOf(d);
        if (a == null) {
            return json(404, error("account_not_found", d.deviceId));
        }
        JsonObject b = r.json();
        String receipt = str(b, "receipt");
        String signature = str(b, "signature");
        String type = str(b, "type");
        String productId = str(b, "product_id");
        if (blank(receipt) || blank(signature) || blank(type) || blank(productId)) {
            return json(400, error("invalid_request", "receipt, signature, type and product_id are required"));
        }
        if (!verify(receipt, signature)) {
            return json(412, error("invalid_receipt", "signature does not verify"));
        }
        JsonObject rc;
        try {
            rc = JsonParser.parseString(receipt).getAsJsonObject();
        } catch (Exception e) {
            return json(412, error("invalid_receipt", "receipt is not JSON"));
        }
        String token = str(rc, "purchaseToken");
        if (!productId.equals(str(rc, "productId")) || blank(token)) {
            return json(412, error("invalid_receipt", "receipt does not match product_id"));
        }
        Product product = null;
        for (Product p : store.products) {
            if (p.productId.equals(productId) && p.kind.equals(type)) {
                product = p;
            }
        }
        if (product == null) {
            return json(405, error("not_purchasable", type + "/" + productId));
        }
        for (Account other : store.accounts) {
            for (Purchase p : other.purchases) {
                if (token.equals(p.purchaseToken)) {
                    return other == a ? json(200, obj("status", a.status, "period", a.period))
                            : json(412, error("receipt_in_use", "the purchase belongs to another account"));
                }
            }
        }
        Purchase p = new Purchase();
        p.productId = productId;
        p.type = type;
        p.purchaseToken = token;
        p.orderId = str(rc, "orderId") != null ? str(rc, "orderId") : "PSA." + store.nextOrder++;
        p.paymentType = ApiStubStore.PAY_GOOGLE;
        p.purchaseDate = LocalDate.now().format(ApiStubStore.DAY);
        a.purchases.add(p);
        if ("subscription".equals(type)) {
            a.status = ApiStubStore.PAID_MEMBER;
            a.planType = ApiStubStore.PLAN_STANDARD;
            a.paymentType = ApiStubStore.PAY_GOOGLE;
            a.period = LocalDate.now().plusMonths(1).format(ApiStubStore.DAY);
            a.cancellationPayment = "";
        }
        return json(200, obj("status", a.status, "period", a.period));
    }

    private boolean verify(String receipt, String signature) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(purchaseKey.getPublic());
            s.update(receipt.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    /** account/app_review: whether to ask this member for a store review ("display" 1/0). */
    private Resp appReview(Req r, Device d) {
        if (!"android".equals(r.query.get("os_type"))) {
            return json(400, error("invalid_os_type", r.query.get("os_type")));
        }
        Account a = accountOf(d);
        String reason = a == null ? "not_member" : a.reviewed ? "already_reviewed" : "";
        return json(200, obj("display", reason.isEmpty() ? "1" : "0", "ng_reason", reason,
                "cause_message", "", "cause_message_title", ""));
    }

    private Resp registerAppReview(Req r, Device d) {
        Account a = accountOf(d);
        if (a == null) {
            return json(404, error("account_not_found", d.deviceId));
        }
        a.reviewed = true;
        return json(200, obj("os_type", str(r.json(), "os_type")));
    }

    // ---------------------------------------------------------------- feature/*

    private Resp version(Req r) {
        String os = r.query.get("os");
        if (blank(os)) {
            return json(400, error("invalid_request", "os is required"));
        }
        return json(200, obj("os", os, "required_version", store.requiredVersion, "update_type", store.updateType));
    }

    /** feature/update: the Free Wi-Fi master ("wifi_auth_info", as UpdateVo reads it). */
    private Resp update() {
        JsonArray list = new JsonArray();
        for (String[] f : store.freeWifi) {
            list.add(obj("ssid_name", f[0], "secure", Boolean.parseBoolean(f[1])));
        }
        return json(200, obj("wifi_auth_info", obj("update_date", store.freeWifiUpdateDate, "ssid_list", list)));
    }

    /** feature/master?type=role|message&service_id=&product_id=. */
    private Resp master(Req r) {
        String type = r.query.get("type");
        int serviceId;
        int productId;
        try {
            serviceId = Integer.parseInt(r.query.getOrDefault("service_id", ""));
            productId = Integer.parseInt(r.query.getOrDefault("product_id", ""));
        } catch (NumberFormatException e) {
            return json(400, error("invalid_request", "service_id and product_id must be numbers"));
        }
        if ("role".equals(type)) {
            JsonArray roles = new JsonArray();
            Object[] role = store.roles.get(serviceId);
            if (role != null) {
                roles.add(obj("service_id", serviceId, "product_id", productId, "tms_init_value", role[0],
                        "tms", role[1], "vpn", role[2], "secure_wifi", role[3], "open_roaming", role[4]));
            }
            return json(200, obj("role", roles));
        }
        if ("message".equals(type)) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, String[]> e : store.messages.entrySet()) {
                String[] key = e.getKey().split("/");
                int s = Integer.parseInt(key[0]);
                int p = Integer.parseInt(key[1]);
                if (s == serviceId && (p == productId || p == 0)) {
                    list.add(obj("service_id", key[0], "product_id", key[1], "message_id", key[2],
                            "title", e.getValue()[0], "body", e.getValue()[1], "intended_use", e.getValue()[2]));
                }
            }
            return json(200, obj("message", list));
        }
        return json(400, error("invalid_type", String.valueOf(type)));
    }

    private Resp fringe(Req r) {
        if (blank(r.query.get("appType"))) {
            return json(400, error("invalid_request", "appType is required"));
        }
        return json(200, GSON.toJsonTree(store.fringe));
    }

    /** feature/notice[?type=]: the device's notices with read flags; 204 when none. */
    private Resp noticeList(Req r, Device d) {
        Integer type = null;
        if (r.query.containsKey("type")) {
            try {
                type = Integer.parseInt(r.query.get("type"));
            } catch (NumberFormatException e) {
                return json(400, error("invalid_type", r.query.get("type")));
            }
        }
        String key = ApiStubStore.readerKey(d);
        JsonArray list = new JsonArray();
        List<Notice> notices = store.visibleNotices(d);
        for (int i = notices.size() - 1; i >= 0; i--) {
            Notice n = notices.get(i);
            if (type == null || n.type == type) {
                list.add(obj("notice_id", String.valueOf(n.id), "title", n.title, "deliverydate", n.deliveryDate,
                        "read_flg", n.readBy.contains(key) ? "1" : "0", "pre_flg", n.guide,
                        "action_type", n.actionType, "type", n.type));
            }
        }
        return list.size() == 0 ? json(204, null) : json(200, obj("notice_list", list));
    }

    /** feature/notice/detail?notice_id=: the notice (marked read); "unread" marks all read. */
    private Resp noticeDetail(Req r, Device d) {
        String id = r.query.get("notice_id");
        String key = ApiStubStore.readerKey(d);
        if ("unread".equals(id)) {
            int count = 0;
            for (Notice n : store.visibleNotices(d)) {
                if (n.readBy.add(key)) {
                    count++;
                }
            }
            return json(200, obj("read_count", count));
        }
        for (Notice n : store.visibleNotices(d)) {
            if (String.valueOf(n.id).equals(id)) {
                n.readBy.add(key);
                JsonArray list = new JsonArray();
                list.add(obj("notice_id", String.valueOf(n.id), "title", n.title, "deliverydate", n.deliveryDate,
                        "action_type", n.actionType, "message", n.message, "url", n.url));
                return json(200, obj("notice_detail", list));
            }
        }
        return json(400, error("notice_not_found", String.valueOf(id)));
    }

    /** feature/setting: the device's TMS (data saving) and VPN switches, "on"/"off". */
    private Resp setting(Req r, Device d) {
        JsonObject b = r.json();
        String tms = str(b, "tms");
        String vpn = str(b, "vpn");
        if (!("on".equals(tms) || "off".equals(tms)) || !("on".equals(vpn) || "off".equals(vpn))) {
            return json(400, error("invalid_request", "tms and vpn must be on or off"));
        }
        d.tms = tms;
        d.vpn = vpn;
        return json(200, obj("tms", tms, "vpn", vpn));
    }

    /** feature/wifi: Wi-Fi traffic log upload (PUT 201, PATCH 200). */
    private Resp wifi(Req r, Device d, boolean create) {
        JsonObject b = r.json();
        if (!b.has("traffic_info") || !b.get("traffic_info").isJsonArray()) {
            return json(400, error("invalid_request", "traffic_info is required"));
        }
        int count = 0;
        for (JsonElement e : b.getAsJsonArray("traffic_info")) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject t = e.getAsJsonObject();
            String date = str(t, "date");
            if (parseDay(date) == null) {
                return json(400, error("invalid_date", String.valueOf(date)));
            }
            d.traffic.add(new String[]{String.valueOf(str(t, "ssid")), String.valueOf(num(t, "wifi_traffic", 0)),
                    parseDay(date).format(ApiStubStore.DAY_DASH)});
            count++;
        }
        return json(create ? 201 : 200, obj("count", count));
    }

    private Resp connectTms(Req r, Device d) {
        JsonObject b = r.json();
        if (blank(str(b, "ip"))) {
            return json(400, error("invalid_request", "ip is required"));
        }
        d.tmsIp = str(b, "ip");
        d.tmsConnection = str(b, "connection");
        return json(200, obj("ip", d.tmsIp, "connection", d.tmsConnection));
    }

    /** feature/tms?type=monthly and feature/tms_wifi: this, last and the month before, by day. */
    private Resp tmsMonthly(Req r, Device d, boolean needType) {
        if (needType && !"monthly".equals(r.query.get("type"))) {
            return json(400, error("invalid_type", String.valueOf(r.query.get("type"))));
        }
        if (d.traffic.isEmpty()) {
            return json(204, null);
        }
        LocalDate today = LocalDate.now();
        YearMonth month = YearMonth.from(today);
        JsonObject monthly = obj("base_day", "1", "today", today.format(ApiStubStore.DAY_DASH),
                "this_month", monthData(d, month.atDay(1), month.atEndOfMonth()),
                "last_month", monthData(d, month.minusMonths(1).atDay(1), month.minusMonths(1).atEndOfMonth()),
                "two_month_ago", monthData(d, month.minusMonths(2).atDay(1), month.minusMonths(2).atEndOfMonth()));
        JsonObject daily = obj("today", today.format(ApiStubStore.DAY_DASH),
                "total", total(sum(d, today, today)), "hourly", new JsonArray());
        return json(200, obj("monthly", monthly, "daily", daily));
    }

    /** feature/tms/pastmonth and feature/past_tms_wifi ?from=&to=: the range, by day. */
    private Resp tmsPast(Req r, Device d) {
        LocalDate from = parseDay(r.query.get("from"));
        LocalDate to = parseDay(r.query.get("to"));
        if (from == null || to == null || to.isBefore(from)) {
            return json(400, error("invalid_range", r.query.get("from") + ".." + r.query.get("to")));
        }
        JsonObject data = monthData(d, from, to);
        if (sum(d, from, to) == 0 && data.getAsJsonArray("daily").size() == 0) {
            return json(204, null);
        }
        data.addProperty("from", from.format(ApiStubStore.DAY_DASH));
        data.addProperty("to", to.format(ApiStubStore.DAY_DASH));
        return json(200, data);
    }

    private JsonObject monthData(Device d, LocalDate from, LocalDate to) {
        Map<String, Long> byDay = new TreeMap<>();
        for (String[] t : d.traffic) {
            LocalDate day = LocalDate.parse(t[2], ApiStubStore.DAY_DASH);
            if (!day.isBefore(from) && !day.isAfter(to)) {
                byDay.merge(t[2], Long.parseLong(t[1]), Long::sum);
            }
        }
        JsonArray daily = new JsonArray();
        for (Map.Entry<String, Long> e : byDay.entrySet()) {
            daily.add(obj("key", e.getKey(), "value", total(e.getValue())));
        }
        return obj("daily", daily, "total", total(sum(d, from, to)));
    }

    private static long sum(Device d, LocalDate from, LocalDate to) {
        long total = 0;
        for (String[] t : d.traffic) {
            LocalDate day = LocalDate.parse(t[2], ApiStubStore.DAY_DASH);
            if (!day.isBefore(from) && !day.isAfter(to)) {
                total += Long.parseLong(t[1]);
            }
        }
        return total;
    }

    private static JsonObject total(long wifi) {
        return obj("mobile", obj("in", "0", "out", "0"), "wifi", obj("in", String.valueOf(wifi), "out", "0"));
    }

    private static LocalDate parseDay(String s) {
        if (s == null) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};
        for (String p : patterns) {
            try {
                return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(p, Locale.US));
            } catch (Exception ignored) {
                // next pattern
            }
        }
        for (String p : new String[]{"yyyy-MM", "yyyy/MM", "yyyyMM"}) {
            try {
                return YearMonth.parse(s.trim(), DateTimeFormatter.ofPattern(p, Locale.US)).atDay(1);
            } catch (Exception ignored) {
                // next pattern
            }
        }
        return null;
    }

    /** feature/vpn/probe and probe_00000: records a reachability probe of the device. */
    private Resp probe(Req r, Device d, boolean evaluate) {
        String deviceId = r.query.get("deviceId");
        if (blank(deviceId) || !deviceId.equals(d.deviceId)) {
            return json(400, error("invalid_device", String.valueOf(deviceId)));
        }
        String connection = r.query.getOrDefault("connection", "");
        if (evaluate && (!"evaluate".equals(r.query.get("action"))
                || !("wifi".equals(connection) || "cell".equals(connection)))) {
            return json(400, error("invalid_request", "action=evaluate and connection=wifi|cell"));
        }
        d.probes.add((evaluate ? "probe:" : "probe_00000:") + connection);
        return json(200, obj("device_id", d.deviceId, "result", "ok", "connection", connection,
                "count", d.probes.size()));
    }

    /** feature/track_send_judge: Wi-Fi analytics are sent only for members who allow analysis. */
    private Resp trackSendJudge(Device d) {
        Account a = accountOf(d);
        boolean send = a != null && a.analysis == 1;
        return json(200, obj(
                "scan", obj("is_send", send, "max_send_count", 100, "send_cycle", 10),
                "connect", obj("is_send", send, "max_send_count", 300, "send_cycle", 1),
                "disconnect", obj("is_send", send, "max_send_count", 300, "send_cycle", 1)));
    }

    // ---------------------------------------------------------------- pages

    /** Pages behind session URLs: web/<url_type>?session_id=... (POST web/cardsettlement pays). */
    private Resp web(Req r, String type) {
        Map<String, String> params = new LinkedHashMap<>(r.query);
        if ("POST".equals(r.method)) {
            params.putAll(r.form());
        }
        WebSession s = store.sessions.get(params.get("session_id"));
        if (s == null || s.expiresAt <= System.currentTimeMillis() || s.account.deleted) {
            return html(403, "Session expired", "<p>Open this page from the app again.</p>");
        }
        Account a = s.account;
        store.settle(a);
        StringBuilder sb = new StringBuilder();
        sb.append("<p>User ID: ").append(esc(a.userId)).append("</p>");
        switch (type) {
            case "termsofsignup":
            case "termsoftoll":
            case "termsofwicert":
                sb.append("<p>Terms of service (").append(esc(type)).append(") for service ")
                        .append(esc(params.getOrDefault("service_id", String.valueOf(a.serviceId)))).append(".</p>");
                // Read to the end: tells the app's JavaScript interface (MainJsInterface) to enable its agree button.
                sb.append("<script>if (window.Android) { Android.onPageFinished(); }</script>");
                break;
            case "stainput":
                sb.append("<p>Devices in use:</p><ul>");
                for (Device x : a.devices) {
                    sb.append("<li>").append(esc(x.info.getOrDefault("model", x.deviceId))).append(" ")
                            .append(esc(x.info.getOrDefault("os_type", ""))).append("</li>");
                }
                sb.append("</ul>");
                break;
            case "macmanagement":
                sb.append("<p>Registered devices (up to ").append(store.macAddressMax).append("):</p><ul>");
                for (Device x : a.devices) {
                    sb.append("<li>").append(esc(x.info.getOrDefault("model", x.deviceId))).append("</li>");
                }
                sb.append("</ul>");
                break;
            case "purchasehistory":
                sb.append("<ul>");
                for (Purchase p : a.purchases) {
                    sb.append("<li>").append(esc(p.purchaseDate)).append(" ").append(esc(p.productId)).append("</li>");
                }
                sb.append("</ul>");
                break;
            case "ssidlist":
                sb.append("<ul>");
                for (ApiStubProfile.Ssid x : ApiStubProfile.ssids(a, "")) {
                    sb.append("<li>").append(esc(x.name)).append("</li>");
                }
                sb.append("</ul>");
                break;
            case "cardsettlement":
                if ("POST".equals(r.method)) {
                    return cardSettlement(a, params);
                }
                sb.append("<form method=\"post\" action=\"").append(esc(baseUrl() + "web/cardsettlement"))
                        .append("\"><input type=\"hidden\" name=\"session_id\" value=\"").append(esc(s.id))
                        .append("\"><input type=\"hidden\" name=\"request_pay\" value=\"")
                        .append(esc(params.getOrDefault("request_pay", "1")))
                        .append("\"><input name=\"card_number\"><button type=\"submit\">Pay</button></form>");
                break;
            default:
                if (!URL_TYPES.contains(type)) {
                    return html(404, "Not found", "<p>" + esc(type) + "</p>");
                }
                sb.append("<p>Plan: ").append(esc(ApiStubStore.planName(a.planType))).append("</p>");
                break;
        }
        return html(200, "PSA " + type, sb.toString());
    }

    /**
     * The plan pages (url_select_plan at sign-up, url_select_upgrade_plan from the menu), opened
     * with ?service_id=..&sp=Android and no session: the free plan and each paid plan of the
     * products, each a link the app takes: jp.ne.wi2.gigazo://new-regist-pay?request_pay=N.
     */
    private Resp planPage(Req r, String type) {
        int serviceId;
        try {
            serviceId = Integer.parseInt(r.query.getOrDefault("service_id", "0"));
        } catch (NumberFormatException e) {
            return html(400, "Plans", "<p>service_id is not a number.</p>");
        }
        TreeMap<Integer, Integer> prices = new TreeMap<>();
        prices.put(0, 0);
        for (Product p : store.products) {
            prices.merge(p.requestPay, p.priceWithTax, Math::min);
        }
        StringBuilder sb = new StringBuilder("<p>").append(esc(ApiStubStore.serviceName(serviceId))).append("</p><ul>");
        for (Map.Entry<Integer, Integer> e : prices.entrySet()) {
            String name = ApiStubStore.planName(e.getKey() == 0 ? ApiStubStore.PLAN_FREE : ApiStubStore.PLAN_STANDARD);
            sb.append("<li><a href=\"jp.ne.wi2.gigazo://new-regist-pay?request_pay=").append(e.getKey()).append("\">")
                    .append(esc(name)).append(e.getKey() == 0 ? "" : " " + e.getValue() + "\u5186").append("</a></li>");
        }
        return html(200, "select_plan".equals(type) ? "Plans" : "Upgrade plans", sb.append("</ul>").toString());
    }

    /**
     * The Yahoo ID sign-in page of the YConnect stand-in (implicit flow). POST (form yahoo_id,
     * password) redirects to the request's redirect_uri with access_token and id_token (claims sub,
     * aud = client_id, nonce, exp, auth_time, at_hash; not signed) in the fragment; an unknown ID or
     * a wrong password redirects with error=access_denied. The request's state goes back with both.
     */
    private Resp yahooAuthorization(Req r) {
        Map<String, String> params = new LinkedHashMap<>(r.query);
        if ("POST".equals(r.method)) {
            params.putAll(r.form());
        }
        String redirectUri = params.get("redirect_uri");
        if (blank(redirectUri) || blank(params.get("client_id"))) {
            return html(400, "Yahoo! JAPAN ID", "<p>client_id and redirect_uri are required.</p>");
        }
        String yahooId = params.get("yahoo_id");
        if (!"POST".equals(r.method) || blank(yahooId)) {
            return html(200, "Yahoo! JAPAN ID", "<form method=\"post\"><input name=\"yahoo_id\">"
                    + "<input name=\"password\" type=\"password\"><button type=\"submit\">Sign in</button></form>");
        }
        String answer;
        if (!params.getOrDefault("password", "").equals(store.yahooUsers.get(yahooId))) {
            answer = "error=access_denied&error_description=" + enc("Unknown Yahoo ID or wrong password").replace("+", "%20");
        } else {
            Grant token = store.newGrant("yahoo-token", yahooId, GRANT_MILLIS);
            long now = System.currentTimeMillis() / 1000L;
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String atHash;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.value.getBytes(StandardCharsets.US_ASCII));
                atHash = b64.encodeToString(java.util.Arrays.copyOf(digest, digest.length / 2));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // iss is this server's own base URL followed by yconnect/v2, not Yahoo's issuer as in
            // a real YConnect ID token, so a client that checks the issuer against Yahoo's value
            // would refuse this token.
            JsonObject claims = obj("iss", baseUrl() + "yconnect/v2", "sub", yahooId, "aud", params.get("client_id"),
                    "nonce", params.get("nonce"), "iat", now, "exp", now + 3600, "auth_time", now, "at_hash", atHash);
            String idToken = b64.encodeToString("{\"typ\":\"JWT\",\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + b64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
            answer = "access_token=" + enc(token.value) + "&token_type=Bearer&expires_in=3600&id_token=" + enc(idToken);
        }
        String target = redirectUri + "#" + answer + "&state=" + enc(params.getOrDefault("state", ""));
        return redirect("Yahoo! JAPAN ID", target);
    }

    /** The Wi-Fi area page of the Home area tab: the Free Wi-Fi spots this server knows. */
    private Resp areaPage() {
        StringBuilder sb = new StringBuilder("<ul>");
        for (String[] f : store.freeWifi) {
            sb.append("<li>").append(esc(f[0])).append("</li>");
        }
        return html(200, "Wi-Fi area", sb.append("</ul>").toString());
    }

    /** Credit card payment from the cardsettlement page: the plan becomes paid by card. */
    private Resp cardSettlement(Account a, Map<String, String> params) {
        String card = params.getOrDefault("card_number", "").replace(" ", "");
        if (!card.matches("[0-9]{12,19}")) {
            return html(400, "Payment failed", "<p>Enter a card number.</p>");
        }
        int requestPay;
        try {
            requestPay = Integer.parseInt(params.getOrDefault("request_pay", "1"));
        } catch (NumberFormatException e) {
            requestPay = 1;
        }
        Product product = null;
        for (Product p : store.products) {
            if ("creditcard".equals(p.kind) && p.requestPay == requestPay) {
                product = p;
            }
        }
        if (product == null || ApiStubStore.PAID_MEMBER.equals(a.status)) {
            return html(409, "Payment failed", "<p>Nothing to pay.</p>");
        }
        Purchase p = new Purchase();
        p.productId = product.productId;
        p.type = "creditcard";
        p.orderId = "PSA." + store.nextOrder++;
        p.paymentType = ApiStubStore.PAY_CARD;
        p.purchaseDate = LocalDate.now().format(ApiStubStore.DAY);
        a.purchases.add(p);
        a.status = ApiStubStore.PAID_MEMBER;
        a.planType = ApiStubStore.PLAN_STANDARD;
        a.paymentType = ApiStubStore.PAY_CARD;
        a.period = LocalDate.now().plusMonths(1).format(ApiStubStore.DAY);
        a.cancellationPayment = "";
        return html(200, "Payment complete", "<p>" + esc(ApiStubStore.planName(a.planType)) + " until "
                + esc(a.period) + ".</p>");
    }

    /**
     * The au ID login page of an account/oidc/begin state. POST (form au_id) signs in and
     * redirects to the app's redirect_uri with code and state.
     */
    private Resp oidcAuthorize(Req r) {
        Map<String, String> params = new LinkedHashMap<>(r.query);
        if ("POST".equals(r.method)) {
            params.putAll(r.form());
        }
        Grant state = store.grant("oidc-state", params.get("state"));
        if (state == null || state.expiresAt <= System.currentTimeMillis()) {
            return html(400, "au ID login", "<p>This login has expired.</p>");
        }
        String auId = params.get("au_id");
        if (!"POST".equals(r.method) || blank(auId)) {
            return html(200, "au ID login", "<form method=\"post\"><input type=\"hidden\" name=\"state\" value=\""
                    + esc(state.value) + "\"><input name=\"au_id\"><button type=\"submit\">Login</button></form>");
        }
        Grant code = store.newGrant("oidc-code", auId, GRANT_MILLIS);
        code.redirectUri = state.value;
        String target = state.redirectUri + (state.redirectUri.contains("?") ? "&" : "?")
                + "code=" + enc(code.value) + "&state=" + enc(state.value);
        return redirect("au ID login", target);
    }

    /**
     * The login page of the Gakunin IdP (form eppn) or of the eConnect partner (form partner_id).
     * POST signs in and redirects to the app: jp.ne.wi2.gigazo://gakunin-login?token=..&code=200,
     * or jp.ne.wi2.gigazo://econnect-login?state=..
     */
    private Resp partnerLoginPage(Req r, String kind, String field) {
        String id = "POST".equals(r.method) ? r.form().get(field) : null;
        String title = "gakunin".equals(kind) ? "Gakunin login" : "eConnect login";
        if (blank(id)) {
            return html(200, title, "<form method=\"post\"><input name=\"" + field
                    + "\"><button type=\"submit\">Login</button></form>");
        }
        String value = store.newGrant(kind, id, GRANT_MILLIS).value;
        String target = "gakunin".equals(kind)
                ? "jp.ne.wi2.gigazo://gakunin-login?token=" + enc(value) + "&code=200"
                : "jp.ne.wi2.gigazo://econnect-login?state=" + enc(value);
        return redirect(title, target);
    }

    /**
     * The password reset pages the login screen's "forgot" link opens. request_input: POST (form
     * email) mails a reset token, as account/remaind. input: POST (form token, password) sets the
     * new password, as account/resetpass.
     */
    private Resp passwordResetPage(Req r, boolean request) {
        Map<String, String> f = "POST".equals(r.method) ? r.form() : r.query;
        String title = "Password reset";
        if (request) {
            if (!"POST".equals(r.method) || blank(f.get("email"))) {
                return html(200, title, "<form method=\"post\"><input name=\"email\">"
                        + "<button type=\"submit\">Send</button></form>");
            }
            Resp sent = remind(r);
            return sent.status == 200 ? html(200, title, "<p>A mail with your reset code was sent.</p>")
                    : html(sent.status, title, "<p>No account uses this address.</p>");
        }
        String token = f.getOrDefault("token", "");
        if (!"POST".equals(r.method) || blank(f.get("password"))) {
            return html(200, title, "<form method=\"post\"><input name=\"token\" value=\"" + esc(token)
                    + "\"><input name=\"password\" type=\"password\"><button type=\"submit\">Set</button></form>");
        }
        Req reset = new Req();
        reset.body = obj("param1", token, "param2", f.get("password")).toString();
        Resp done = resetPassword(reset);
        return html(done.status, title, done.status == 200 ? "<p>Your password was changed.</p>"
                : "<p>The password could not be changed (" + done.status + ").</p>");
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the server on its own: {@code ApiStubServer [port]} (default 18080) until killed. */
    public static void main(String[] args) throws Exception {
        ApiStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("API stand-in listening on " + s.baseUrl());
        Thread.currentThread().join();
    }
}
