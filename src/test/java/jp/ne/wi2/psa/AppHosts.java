package jp.ne.wi2.psa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.stub.api.ApiStubServer;

/** What the tests share: the API stand-in on the port api_url names, a validated network, the main looper run. */
public final class AppHosts {

    private static final String API_KEY = "psa.test.api";

    private AppHosts() {
    }

    /**
     * The API stand-in, started once for the whole run on 127.0.0.1:18080 (R.string.api_url). Its
     * classes stay outside Robolectric's sandboxes (pom: packagesToNotAcquire), so every sandbox of
     * the run shares the one server.
     */
    public static ApiStubServer api() {
        // System properties are shared by every Robolectric sandbox, unlike static fields of
        // sandboxed classes, so locking them makes the check-and-start atomic for the whole run.
        synchronized (System.getProperties()) {
            Object api = System.getProperties().get(API_KEY);
            if (api == null) {
                try {
                    // Started only once; a second start on the same port would fail to bind. The
                    // port must match R.string.api_url.
                    api = ApiStubServer.start(18080);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                System.getProperties().put(API_KEY, api);
            }
            // The cast works only because ApiStubServer is loaded once for all sandboxes; a
            // per-sandbox copy would throw ClassCastException.
            return (ApiStubServer) api;
        }
    }

    /** Gives Robolectric's default network the INTERNET and VALIDATED capabilities that a phone's Wi-Fi has. */
    public static void validatedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Applies to whichever network is active at the moment of the call.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /** The links (href) of a stand-in's page, in page order, as a WebView would load it. */
    public static List<String> pageLinks(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // Only double-quoted href values are found. "&amp;" is unescaped as a browser would
            // do.
            Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> links = new ArrayList<>();
            while (m.find()) {
                links.add(m.group(1).replace("&amp;", "&"));
            }
            return links;
        }
    }

    /**
     * Waits for the app's API calls in flight and runs their answers on the main looper. An answer
     * that came after a test ended would otherwise run in the next test and write to its preferences.
     */
    public static void settle() {
        // await's result is ignored, so after 20 s the test goes on even if calls are still
        // running.
        await(() -> ApiAccessorImpl.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0, 20000);
        // Runs the answers that the last calls posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers from background threads included); false on time-out. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idles before checking, so work already posted to the main looper counts. The
            // condition is checked at least once, even with a zero timeout.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
