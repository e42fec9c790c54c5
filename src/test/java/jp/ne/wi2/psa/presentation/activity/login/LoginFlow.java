package jp.ne.wi2.psa.presentation.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;

/** What the login tests share: the first launch that registers the device, and screen steps. */
final class LoginFlow {

    private LoginFlow() {
    }

    /**
     * The app's default preferences, where the tests read ACCESS_TOKEN, ACCOUNT_USER_ID and
     * ACCOUNT_STATUS.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** First launch as from the launcher: Splash registers the device and opens Top. */
    static TopActivity firstLaunchToTop() {
        // The app's tap guard is static and re-enabled by a delayed post; Robolectric drops posts
        // left by an earlier test, so it is re-enabled here.
        ReflectionHelpers.setStaticField(CustomOnClickListener.class, "enabled", true);
        // Called before Splash is built, because setup() runs its launch at once.
        AppHosts.api();
        AppHosts.validatedNetwork();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        // Registration finishes off the main thread, so this polls for up to 10 s. The empty
        // default makes a missing key count as not registered.
        assertTrue("device token", AppHosts.await(() -> !prefs().getString("ACCESS_TOKEN", "").isEmpty(), 10000));
        // Moves the main looper clock on so Splash's delayed steps run before Top is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return start(splash, TopActivity.class);
    }

    /**
     * Taps a view as a user would: the app's CustomOnClickListener ignores taps for 500 ms after
     * any tap (a static flag), so the clock first moves on past that.
     */
    static void tap(Activity activity, int id) {
        // 100 ms more than the guard, so a tap right after another still lands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(id).performClick();
    }

    /** The next activity started (Robolectric records them app-wide), skipping permission requests. */
    static Intent nextStarted(Activity from) {
        Intent next;
        do {
            // Each call removes one recorded intent, so the skipped permission requests are gone
            // for later callers. The result is null when none are left.
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** Builds and resumes the activity started next, checking its class. */
    static <T extends Activity> T start(Activity from, Class<T> expected) {
        Intent next = nextStarted(from);
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        // The expected screen must be the very next start. Use awaitStarted when other starts may
        // come first.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Waits until an activity of the class is started (others started meanwhile are passed over); its intent, or null. */
    static Intent awaitStarted(Activity from, Class<? extends Activity> expected, long timeoutMillis) {
        // A one-slot array, because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        AppHosts.await(() -> {
            // Drains every recorded start on each poll, so non-matching ones are consumed even
            // when a match follows.
            for (Intent i = nextStarted(from); i != null; i = nextStarted(from)) {
                if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, timeoutMillis);
        // Null when the wait timed out.
        return found[0];
    }

    /** Waits for an alert dialog other than before and returns its message. */
    static String awaitDialogMessage(AlertDialog before, long timeoutMillis) {
        AppHosts.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Compared by identity. Passing null for before accepts any showing dialog.
            return d != null && d != before && d.isShowing();
        }, timeoutMillis);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d == before ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** What the browser does with a page's form: posts the fields (name, value, ...); the answer. */
    static HttpURLConnection browserPost(String url, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        // Takes fields in pairs and drops a trailing unpaired name. Only values are encoded, so
        // ("a", "x y", "b") gives "a=x+y".
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The 302 and its Location, an app-scheme link, must stay readable rather than be
        // followed.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Sends the request and reads the status. Callers then read headers from c, which is left
        // open.
        c.getResponseCode();
        return c;
    }

    /** A partner's login page in the browser: signs in with the field and returns where it redirects. */
    static String browserLogin(String url, String field, String value) throws IOException {
        HttpURLConnection c = browserPost(url, field, value);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** The app opened through its URL scheme: Splash handles the link. */
    static SplashActivity openLink(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setup() creates, starts and resumes Splash with the VIEW intent, as the system does when
        // it delivers the link.
        return Robolectric.buildActivity(SplashActivity.class, view).setup().get();
    }
}
