// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call, plus the settings that join them (SDK token, session, endpoint base URL).
package io.repro.android;

/**
 * Process-wide SDK settings. The endpoint is a setting: there is no built-in host; Repro.setup
 * takes it from the app's resource setting "repro_endpoint" (the stand-in endpoint on 127.0.0.1)
 * unless {@link #setBaseUrl(String)} has given one. Without one, events stay on disk and no
 * message list is fetched.
 */
public final class Config {
    private static volatile String token;
    private static volatile String sessionId;
    private static volatile String baseUrl;
    private static volatile int uploadIntervalMillis = 10000;
    private static volatile boolean compressionEnabled = true;
    private static volatile boolean pushNotificationEnabled = false;

    /** Where HTML ("service link") messages get their markup: base URL + "/service_link". */
    public static final ServiceUrl serviceUrl = new ServiceUrl("/service_link");

    private Config() {
    }

    public static String getToken() {
        return token;
    }

    static void setToken(String value) {
        token = value;
    }

    public static String getSessionId() {
        return sessionId;
    }

    static void setSessionId(String value) {
        sessionId = value;
    }

    public static boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    /** The endpoint base URL (scheme, host, port), or null when none is set. */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /** Points the SDK at an endpoint, e.g. "http://127.0.0.1:40123"; null turns uploads off. */
    public static void setBaseUrl(String url) {
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        baseUrl = url;
    }

    /** Milliseconds an event uploader waits before each upload pass. */
    public static int getUploadInterval() {
        return uploadIntervalMillis;
    }

    public static void setUploadInterval(int millis) {
        uploadIntervalMillis = millis;
    }

    static boolean isPushNotificationEnabled() {
        return pushNotificationEnabled;
    }

    static void setPushNotificationEnabled(boolean enabled) {
        pushNotificationEnabled = enabled;
    }

    /**
     * Endpoint URLs, built from the base URL on every call; null while no base URL is set.
     */
    public static final class Endpoint {
        private Endpoint() {
        }

        public static String eventsUrl() {
            return url("/events");
        }

        public static String inAppMessagesUrl() {
            return url("/in_app_messages");
        }

        private static String url(String path) {
            String base = baseUrl;
            return base == null ? null : base + path;
        }
    }

    /**
     * One endpoint path under the base URL.
     */
    public static final class ServiceUrl {
        private final String path;

        ServiceUrl(String path) {
            this.path = path;
        }

        public String getUrl() {
            String base = baseUrl;
            return base == null ? null : base + path;
        }
    }
}
