package jp.ne.wi2.psa.presentation.activity.regist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.SignedInLaunch;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;

/**
 * An account signed up for a paid plan but not paying yet (status "5") is sent by the launch to
 * RegistActivity; after the card payment page it moves on to Home only once the server reports
 * the plan paid.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    @Test
    public void cardPaymentLeadsHomeOnlyOncePaid() throws IOException {
        ReflectionHelpers.setStaticField(CustomOnClickListener.class, "enabled", true);
        String email = "regist-" + System.nanoTime() + "@example.com";
        // Status "5" is the paid plan not yet paid, which sends the launch to RegistActivity.
        AppHosts.api().addAccount(email, "secret12", "5", 0, 1);
        // Registers the device and signs in, so the launcher launch below starts signed in.
        SignedInLaunch.firstLaunch();
        SignedInLaunch.login(email, "secret12");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // This helper idles the looper 100 ms per poll, so Splash's delayed steps run.
        Intent regist = awaitStarted(splash, RegistActivity.class);
        assertNotNull("launch opens RegistActivity", regist);
        ActivityController<RegistActivity> controller = Robolectric.buildActivity(RegistActivity.class, regist).setup();
        RegistActivity activity = controller.get();
        assertEquals(activity.getString(R.string.regist_purchase_not_completed),
                ((TextView) activity.findViewById(R.id.regist_message)).getText().toString());

        // Back from the payment page without paying: the account is checked and the screen stays.
        URI page = openCardPage(activity);
        // Leaving for the browser and coming back. The account is checked on return.
        controller.pause().stop();
        controller.restart().start().resume();
        // A condition that never holds, so this only lets 1 s pass in which a wrong move to Home
        // would be recorded.
        AppHosts.await(() -> false, 1000);
        // Zero time-out, but the helper still idles 100 ms before its single check.
        assertNull(awaitStarted(activity, HomeActivity.class, 0));
        assertFalse(activity.isFinishing());

        // Paid on the page this time: back in the app, Home follows.
        page = openCardPage(activity);
        controller.pause().stop();
        // Paid while the screen is stopped, so the server already reports the plan paid when it
        // resumes.
        pay(page);
        controller.restart().start().resume();
        assertNotNull("Home after payment", awaitStarted(activity, HomeActivity.class, 10000));
        // RegistActivity must finish itself after opening Home.
        assertTrue(activity.isFinishing());
    }

    /** Taps the card button; returns the payment page the browser is sent to. */
    private static URI openCardPage(RegistActivity activity) {
        activity.findViewById(R.id.regist_credit_card_button).performClick();
        Intent[] view = new Intent[1];
        AppHosts.await(() -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            // Any VIEW intent counts as the payment page.
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
                view[0] = i;
            }
            return view[0] != null;
        }, 10000);
        assertNotNull("payment page opened", view[0]);
        // The buttons take one tap per 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return URI.create(view[0].getDataString());
    }

    /** What the browser sends when the user pays on the page: its form with a card number. */
    private static void pay(URI page) throws IOException {
        // session_id and request_pay are copied from the page address, decoded there and encoded
        // again here.
        String form = "session_id=" + URLEncoder.encode(query(page, "session_id"), "UTF-8")
                + "&request_pay=" + URLEncoder.encode(query(page, "request_pay"), "UTF-8")
                + "&card_number=4111111111111111";
        // The form posts to the page address without its query.
        URL action = new URL(page.getScheme() + "://" + page.getRawAuthority() + page.getRawPath());
        HttpURLConnection c = (HttpURLConnection) action.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static Intent awaitStarted(android.app.Activity from, Class<?> screen) {
        return awaitStarted(from, screen, 10000);
    }

    /** The intent that started screen from the activity, passing over others; null on time-out. */
    private static Intent awaitStarted(android.app.Activity from, Class<?> screen, long timeoutMillis) {
        Intent[] next = new Intent[1];
        AppHosts.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drains all recorded starts and keeps the last one of the class.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        }, timeoutMillis);
        return next[0];
    }

    /** A query parameter of the page address. */
    private static String query(URI page, String name) {
        // Pairs without '=' or with an empty name are skipped. For "a=1&b=x%20y", name b gives "x
        // y", and a missing name gives "".
        for (String pair : page.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
