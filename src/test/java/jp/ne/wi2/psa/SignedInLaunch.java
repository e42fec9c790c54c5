package jp.ne.wi2.psa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.psa.service.facade.dto.regist.LoginDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;

/** Launches as from the launcher against the API stand-in: the first one (device registered), and a member's later one (Home). */
public final class SignedInLaunch {

    private SignedInLaunch() {
    }

    /**
     * This is the store where the device registration flag is read.
     */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** First launch: Splash gets the device its token and opens Top, which registers the device. */
    public static TopActivity firstLaunch() {
        AppHosts.api();
        AppHosts.validatedNetwork();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        // Robolectric only records the intent Splash starts, so Top is built here from that
        // intent.
        Intent top = awaitStarted(splash, TopActivity.class);
        assertNotNull("first launch opens no Top", top);
        TopActivity activity = Robolectric.buildActivity(TopActivity.class, top).setup().get();
        // A true REGIST_DEVICE_ID counts as registered. The wait is up to 10 s.
        assertTrue("device registered", AppHosts.await(() -> prefs().getBoolean("REGIST_DEVICE_ID", false), 10000));
        return activity;
    }

    /** The device logs in to the account with the app's login call, as LoginActivity does. */
    public static void login(String email, String password) {
        LoginDto dto = new LoginDto();
        dto.type = "email";
        dto.param1 = email;
        dto.param2 = password;
        // A one-element array lets the callback hand its answer to the await lambda. Null means no
        // answer has come yet.
        String[] code = new String[1];
        ApiAccessorImpl.getInstance().callLoginApi(dto, new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                code[0] = response.optString("response_code");
            }

            @Override
            public void onFail(Exception e) {
                // A failure also ends the wait, and it then fails the "200" check with a readable
                // value.
                code[0] = "fail";
            }
        });
        assertTrue("login answer", AppHosts.await(() -> code[0] != null, 10000));
        assertEquals("200", code[0]);
    }

    /**
     * After the first launch the device logs in to the account (the app's login call); the next
     * launch goes through Splash's account check to Home.
     */
    public static HomeActivity home(String email, String password) {
        // The login and the second Splash launch need the state the first launch leaves behind.
        firstLaunch();
        login(email, password);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        Intent next = awaitStarted(splash, HomeActivity.class);
        assertNotNull("Splash opened no Home", next);
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /**
     * The intent that starts the screen, passing over others started meanwhile (permission
     * requests); Splash moves on after a short delay, so the clock is moved on too.
     */
    private static Intent awaitStarted(Activity from, Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        AppHosts.await(() -> {
            // Each poll moves the main looper's clock by 100 ms, which lets Splash's delayed start
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each pass drains every started intent. The last one for the wanted screen is kept
            // and the others are dropped.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        }, 10000);
        // Null if the screen was not started within 10 s.
        return next[0];
    }
}
