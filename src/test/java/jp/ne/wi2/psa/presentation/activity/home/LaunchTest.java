package jp.ne.wi2.psa.presentation.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.SignedInLaunch;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.presentation.activity.login.GakuninLoginActivity;
import jp.ne.wi2.psa.presentation.activity.login.LoginActivity;
import jp.ne.wi2.psa.presentation.activity.login.PartnerLoginActivity;
import jp.ne.wi2.psa.presentation.activity.regist.SelectPlanActivity;
import jp.ne.wi2.psa.presentation.dialog.TutorialBackgroundLocationDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialBatterySettingDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialLocationDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialLocationWarningDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialVpnDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialWiFi11Dialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialWiFiDialog;
import jp.ne.wi2.psa.presentation.fragment.WebViewAreaFragment;
import jp.ne.wi2.psa.presentation.fragment.home.HomeTopStatusFragment;
import jp.ne.wi2.psa.presentation.fragment.home.MainTutorialFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.MenuFragment;
import jp.ne.wi2.psa.view.CustomFragmentPagerAdapter;
import jp.ne.wi2.stub.api.ApiStubServer;

/** The launch: Splash's first-launch registration, later launches by account status, Top and Home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private ApiStubServer api;

    @Before
    public void setUp() throws Exception {
        api = AppHosts.api();
        AppHosts.validatedNetwork();
        // One-per-process singletons outlive the Application Robolectric makes for each test: a
        // tutorial dialog still added to an earlier test's Home, or MyStatus holding the earlier
        // preferences, would stand in for this test's.
        for (Class<?> c : new Class<?>[]{TutorialLocationDialog.class, TutorialBackgroundLocationDialog.class,
                TutorialVpnDialog.class, TutorialWiFiDialog.class, TutorialWiFi11Dialog.class,
                TutorialLocationWarningDialog.class, TutorialBatterySettingDialog.class, MyStatus.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void settle() {
        AppHosts.settle();
    }

    /** First launch: a device id registered with the stand-in, then Top's pager and buttons. */
    @Test
    public void firstLaunchRegistersDeviceAndOpensTop() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        ActivityController<TopActivity> controller = next(splash, TopActivity.class);
        TopActivity top = controller.get();
        assertTrue(splash.isFinishing());
        String deviceId = prefs().getString("DEVICE_ID", "");
        assertFalse("device id", deviceId.isEmpty());
        assertFalse("access token", prefs().getString("ACCESS_TOKEN", "").isEmpty());
        // The stand-in answers 201 to account/device only for the device its token was issued to.
        assertTrue("device registered", AppHosts.await(() -> prefs().getBoolean("REGIST_DEVICE_ID", false), 10000));

        ViewPager pager = top.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, top.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainTutorialFragment).count());
        // The last tutorial page opens the tutorial dialog.
        pager.setCurrentItem(3);
        assertEquals(TutorialDialog.class.getName(), started(top).getComponent().getClassName());

        top.findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), started(top).getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Back on Top, sign-up asks for a client id, the service and its plan message, then the plan screen.
        controller.pause().resume();
        top.findViewById(R.id.sign_up_button).performClick();
        assertTrue("plan message", AppHosts.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog plan = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(plan).getMessage()).endsWith("をご利用いただけます。"));
        plan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SelectPlanActivity.class.getName(), started(top).getComponent().getClassName());
        // The buttons take taps again after 500 ms (CustomOnClickListener), before this test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A refused device registration is asked again ten times, then a dialog ends the app. */
    @Test
    public void refusedDeviceRegistrationEndsInErrorDialog() {
        api.setClientSuffix("-not-the-app-suffix");
        int from = api.requestLog().size();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
            assertTrue(AppHosts.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(splash.getString(R.string.connection_error), String.valueOf(shadowOf(dialog).getMessage()));
            assertEquals("", prefs().getString("DEVICE_ID", ""));
            assertEquals(10, api.requestLog().subList(from, api.requestLog().size()).stream()
                    .filter(l -> l.equals("POST /account/token -> 400")).count());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(splash.isFinishing());
        } finally {
            api.setClientSuffix(null);
        }
    }

    /**
     * Later launches check the account: without one Top again; once the device has logged in to
     * a trial account, Home with the account stored, the profile that the Free Wi-Fi setting asks
     * for, its three tabs, drawer and first tutorial; a gigazo://menu link opens Home on the menu
     * tab.
     */
    @Test
    public void laterLaunchFollowsAccountStatus() {
        String email = "launch-" + System.nanoTime() + "@example.com";
        String userId = api.addAccount(email, "secret12", "2", 1, 2);
        TopActivity first = next(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get(),
                TopActivity.class).get();
        ((ViewPager) first.findViewById(R.id.view_pager)).setCurrentItem(3);
        assertEquals(TutorialDialog.class.getName(), started(first).getComponent().getClassName());

        // The tutorial dialog opens once per install: the next launch's last page opens nothing.
        TopActivity again = next(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get(),
                TopActivity.class).get();
        ((ViewPager) again.findViewById(R.id.view_pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Intent i; (i = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent() != null && TutorialDialog.class.getName().equals(i.getComponent().getClassName()));
        }
        assertEquals("", prefs().getString("ACCOUNT_USER_ID", ""));

        SignedInLaunch.login(email, "secret12");
        prefs().edit().putBoolean("SETTING_FREE_WIFI", true).commit();
        HomeActivity home = next(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get(),
                HomeActivity.class).get();
        // Splash stored what the stand-in answered (ClientStatusVo.saveAccount).
        assertEquals(userId, prefs().getString("ACCOUNT_USER_ID", ""));
        assertEquals("2", prefs().getString("ACCOUNT_STATUS", ""));
        assertFalse(prefs().getBoolean("FREE_MEMBER", true));
        assertEquals(1, prefs().getInt("SERVICE_ID", -1));
        assertEquals(2, prefs().getInt("PLAN_TYPE", -1));
        // The missing Wi-Fi profile is fetched in the form the Free Wi-Fi setting asks for.
        assertTrue(AppHosts.await(() -> api.requestLog().stream()
                .anyMatch(l -> l.startsWith("GET /account/profile?type=gigazoextended ")), 10000));

        TabLayout tabs = home.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("エリア", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("ホーム", String.valueOf(tabs.getTabAt(1).getText()));
        assertEquals("メニュー", String.valueOf(tabs.getTabAt(2).getText()));
        assertEquals(1, tabs.getSelectedTabPosition());
        CustomFragmentPagerAdapter pages = (CustomFragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter();
        assertTrue(pages.getItem(0) instanceof WebViewAreaFragment && pages.getItem(0).isAdded());
        assertTrue(pages.getItem(1) instanceof HomeTopStatusFragment && pages.getItem(1).isAdded());
        assertTrue(pages.getItem(2) instanceof MenuFragment && pages.getItem(2).isAdded());
        // The status tab shows the trial's days left, the area tab its page.
        TextView trialDays = pages.getItem(1).getView().findViewById(R.id.home_plan_trial_day);
        assertTrue(AppHosts.await(() -> trialDays.isShown(), 10000));
        assertEquals("30", trialDays.getText().toString());
        WebView area = ((WebViewAreaFragment) pages.getItem(0)).getWebView();
        assertEquals(home.getString(R.string.url_wifi_area), shadowOf(area).getLastLoadedUrl());

        // Back with the drawer open closes the drawer (it starts settling shut) and stays on Home.
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        List<Integer> drawerStates = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerStates.add(newState);
            }
        });
        home.onBackPressed();
        assertEquals(Arrays.asList(DrawerLayout.STATE_SETTLING), drawerStates);
        assertFalse(home.isFinishing());

        // The first of Home's tutorials on this Android version; closing it goes on to the next.
        AppHosts.await(() -> false, 300);
        assertTrue(TutorialWiFi11Dialog.getInstance().isAdded());
        TutorialWiFi11Dialog.getInstance().getDialog().findViewById(R.id.close_button).performClick();
        assertTrue(AppHosts.await(() -> TutorialBackgroundLocationDialog.getInstance().isAdded(), 3000));
        // The stand-in's version (1.0.0) is older than the app's: no update dialog.
        assertEquals(0, updateDialogs().size());

        Intent menuLink = new Intent(Intent.ACTION_VIEW, Uri.parse("jp.ne.wi2.gigazo://menu"));
        ActivityController<HomeActivity> onMenu = next(
                Robolectric.buildActivity(SplashActivity.class, menuLink).setup().get(), HomeActivity.class);
        assertEquals(2, ((TabLayout) onMenu.get().findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    /**
     * feature/version's answer on Home: an optional update dialog that can be cancelled; a forced
     * one that cannot, whose button opens the store and leaves the app when Home stops.
     */
    @Test
    public void updateAnswerShowsItsDialog() {
        String email = "update-" + System.nanoTime() + "@example.com";
        api.addAccount(email, "secret12", "4", 0, 1);
        next(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get(), TopActivity.class);
        SignedInLaunch.login(email, "secret12");
        api.setLatestAppVersion("99.0.0", false);
        try {
            ActivityController<HomeActivity> controller = next(
                    Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get(), HomeActivity.class);
            HomeActivity home = controller.get();
            AlertDialog optional = awaitUpdateDialog(1);
            assertEquals(home.getString(R.string.update_version_message), String.valueOf(shadowOf(optional).getMessage()));
            optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(optional.isShowing());

            api.setLatestAppVersion("99.0.0", true);
            controller.pause().resume();
            AlertDialog forced = awaitUpdateDialog(2);
            assertFalse(shadowOf(forced).isCancelable());
            assertNotEquals(View.VISIBLE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent store = started(home, i -> Intent.ACTION_VIEW.equals(i.getAction()));
            assertEquals("market://details?id=" + home.getPackageName(), String.valueOf(store.getData()));
            controller.pause().stop();
            assertTrue(home.isFinishing());
        } finally {
            api.setLatestAppVersion("1.0.0", false);
        }
    }

    /** The app's own links for au ID, eConnect and Gakunin logins open their login screens. */
    @Test
    public void deepLinksOpenTheirLoginScreens() {
        Intent au = started(link("jp.ne.wi2.gigazo://au-id-login?code=c1&state=s1"));
        assertEquals(LoginActivity.class.getName(), au.getComponent().getClassName());
        assertTrue(au.getBooleanExtra("isUrlScheme", false));
        assertEquals("s1", au.getStringExtra("state"));
        assertEquals("c1", au.getStringExtra("code"));

        Intent econnect = started(link("jp.ne.wi2.gigazo://econnect-login?state=s2"));
        assertEquals(PartnerLoginActivity.class.getName(), econnect.getComponent().getClassName());
        assertEquals("s2", econnect.getStringExtra("state"));

        Intent gakunin = started(link("jp.ne.wi2.gigazo://gakunin-login?token=t3&code=c3"));
        assertEquals(GakuninLoginActivity.class.getName(), gakunin.getComponent().getClassName());
        assertEquals("t3", gakunin.getStringExtra("token"));
        assertEquals("c3", gakunin.getStringExtra("state"));
    }

    // ---------------------------------------------------------------------------------------

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Splash opened with one of the app's links. */
    private static Activity link(String uri) {
        return Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    }

    /**
     * Runs the main looper (its clock too, for the splash's delayed moves) until an activity of
     * this app is started, and returns its intent. Other starts (permission requests) are skipped.
     */
    private static Intent started(Activity from) {
        return started(from, i -> i.getComponent() != null);
    }

    /** As started(from), for the first started intent that matches. */
    private static Intent started(Activity from, Predicate<Intent> wanted) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && wanted.test(next)) {
                return next;
            }
            if (next == null) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        throw new AssertionError("nothing wanted started from " + from.getClass().getSimpleName());
    }

    /** The activity from starts next, which must be expected, created and resumed. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = started(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** The update dialogs (feature/version) shown so far. */
    private static List<AlertDialog> updateDialogs() {
        String title = RuntimeEnvironment.getApplication().getString(R.string.update_version_title);
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                found.add((AlertDialog) d);
            }
        }
        return found;
    }

    /** Waits until count update dialogs were shown; returns the last, which must be showing. */
    private static AlertDialog awaitUpdateDialog(int count) {
        assertTrue("update dialog " + count, AppHosts.await(() -> updateDialogs().size() >= count, 10000));
        AlertDialog d = updateDialogs().get(count - 1);
        assertTrue(d.isShowing());
        return d;
    }
}
