/*
 * Drives automatic Wi-Fi connection for a logged-in member through boot, TotalTrafficService, scan
 * broadcasts and the joined network's callback, with WifiSteps acting as the system. The member
 * helper builds real state through the API stub reached by AppHosts.api(): it launches the splash
 * screen for a device token, logs in, saves the account status, and downloads and parses the Wi-Fi
 * profile. Every test that calls it therefore depends on that server answering within its 10 s
 * waits. Setup clears leftover singletons with WifiSteps.reset. Teardown destroys the service and
 * stops the captive portal only when a test created them.
 */
package jp.ne.wi2.psa.background.service;

import static jp.ne.wi2.psa.background.service.WifiSteps.boot;
import static jp.ne.wi2.psa.background.service.WifiSteps.connectivity;
import static jp.ne.wi2.psa.background.service.WifiSteps.hasReceiver;
import static jp.ne.wi2.psa.background.service.WifiSteps.join;
import static jp.ne.wi2.psa.background.service.WifiSteps.scanResults;
import static jp.ne.wi2.psa.background.service.WifiSteps.suggestion;
import static jp.ne.wi2.psa.background.service.WifiSteps.wifi;
import static jp.ne.wi2.psa.background.service.WifiSteps.wifiCallback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.ShadowWifiSuggestions;
import jp.ne.wi2.psa.background.receiver.BootBroadcastReceiver;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.regist.LoginDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.stub.api.ApiStubServer;
import jp.ne.wi2.stub.portal.CaptivePortalServer;

/**
 * Automatic Wi-Fi connection from the app's entry points for a member whose account and Wi-Fi
 * profile come from the API stand-in: the boot broadcast, TotalTrafficService, the scan receivers
 * and the signal measurement of the joined network. Wi-Fi and connectivity come from Robolectric's
 * shadows. (The hotspot login after joining: WifiAutoLoginTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiSuggestions.class)
public class WifiAutoConnectTest {

    /**
     * The BSSID is shared by the scan entry and the joined network, so the measured connection
     * matches the scanned access point.
     */
    private static final String WI2_BSSID = "00:11:22:33:44:55";

    private Application app;
    /**
     * This is a field so tearDown can destroy the service. It stays null in tests that never build
     * the service.
     */
    private ServiceController<TotalTrafficService> service;
    private CaptivePortalServer portal;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WifiSteps.reset();
    }

    @After
    public void tearDown() {
        AppHosts.settle();
        // Both are null-checked because only some tests start the service or the portal.
        if (service != null) {
            service.destroy();
        }
        if (portal != null) {
            portal.stop();
        }
    }

    /**
     * A boot starts the traffic service and the scan receivers, for a logged-in member only; the
     * service registers the network and Wi-Fi switch receivers (once, however often it is started),
     * the scan receivers follow the Wi-Fi switch, and logging out stops the service.
     */
    @Test
    public void bootStartsServices() {
        // With no account stored, the boot broadcast starts no TotalTrafficService and boot
        // returns null. This check must run before member() stores one.
        assertNull("no account: nothing starts", boot(app));

        member();
        Intent start = boot(app);
        assertNotNull("TotalTrafficService not started", start);
        // The scan receivers are registered by the boot broadcast itself, before the service is
        // built.
        assertTrue(hasReceiver(app, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(hasReceiver(app, WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION));

        service = Robolectric.buildService(TotalTrafficService.class, start).create().startCommand(0, 1);
        // The static flag reads true once the service has been created and started. reset cleared
        // it beforehand, so the check covers this test only.
        assertTrue(BootBroadcastReceiver.startTotalTrafficService);
        assertNotNull("not in the foreground", shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(hasReceiver(app, ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(hasReceiver(app, WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Two network callbacks are expected after the first start. The identical count after
        // start id 2 shows that a repeated start registers no more.
        assertEquals(2, shadowOf(connectivity(app)).getNetworkCallbacks().size());
        service.startCommand(0, 2);
        assertEquals("a repeated start kept the earlier callbacks", 2, shadowOf(connectivity(app)).getNetworkCallbacks().size());

        // The main looper is idled after each broadcast so the switch receiver runs before the
        // assertion. Wi-Fi off must unregister the scan receiver, and Wi-Fi on must register it
        // again.
        app.sendBroadcast(wifiSwitch(WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hasReceiver(app, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app.sendBroadcast(wifiSwitch(WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasReceiver(app, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Logging out stops the service.
        BootBroadcastReceiver.stopServices(app);
        // The Robolectric shadow records the stop request made by stopServices. It is read here
        // instead of inspecting the service itself.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull("TotalTrafficService not stopped", stopped);
        assertEquals(TotalTrafficService.class.getName(), stopped.getComponent().getClassName());
    }

    /**
     * A profile SSID heard under the connect border (level 3: -75 dBm built in, -70 by the
     * stand-in's settings) is not suggested; a strong one is; one not in the profile never is.
     */
    @Test
    public void weakSignalIsSkipped() {
        member();
        // Before any scan, no suggestion exists even for a strong profile SSID, because open SSIDs
        // are suggested only from scan results.
        assertNull("open SSIDs wait for a scan", suggestion(app, "Wi2premium"));
        assertNotNull(boot(app));
        // There are three entries: a profile SSID at -80 dBm, below the level 3 border; a profile
        // SSID at -65 dBm, above it; and a -40 dBm SSID outside the profile. Each expected outcome
        // rests on exactly one entry.
        scanResults(app, ShadowScanResult.newInstance("Wi2", WI2_BSSID, "[ESS]", -80, 2412),
                ShadowScanResult.newInstance("Wi2premium", "00:11:22:33:44:66", "[ESS]", -65, 5180),
                ShadowScanResult.newInstance("CoffeeShop", "00:11:22:33:44:99", "[ESS]", -40, 2437));
        // EXTRA_RESULTS_UPDATED true marks the results as fresh. Idling the looper afterwards
        // makes the scan receiver handle them before the checks.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("strong AP not suggested", suggestion(app, "Wi2premium"));
        assertNull("weak AP suggested", suggestion(app, "Wi2"));
        assertNull("not in the profile", suggestion(app, "CoffeeShop"));
    }

    /**
     * Once the joined network is validated the app measures its signal; when it stays under the
     * disconnect border the network's suggestion is withdrawn, which drops the connection.
     */
    @Test
    public void weakConnectionIsDropped() throws Exception {
        member();
        // At -60 dBm the scan entry is strong enough to be suggested, so the later drop comes from
        // the joined signal, not from the scan.
        scanResults(app, ShadowScanResult.newInstance("Wi2", WI2_BSSID, "[ESS]", -60, 2412));
        service = Robolectric.buildService(TotalTrafficService.class, boot(app)).create().startCommand(0, 1);
        // the service's periodic scan
        assertTrue(AppHosts.await(() -> suggestion(app, "Wi2") != null, 5000));

        // The hotspot's gateway answers the app's reachability check (R.string.check_reachable_domain).
        portal = CaptivePortalServer.start(Uri.parse(app.getString(R.string.check_reachable_domain)).getPort());
        // Joining at -85 dBm is below both the -80 and -75 dBm borders, so any average of readings
        // at this level stays weak.
        Network network = join(app, "Wi2", WI2_BSSID, -85);
        // The capabilities carry Wi-Fi transport, internet and validated. Validation is what
        // starts the signal measurement.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The service's registered callback is called directly, as the system would after
        // validation.
        wifiCallback(app).onCapabilitiesChanged(network, validated);

        // A reading every 5 s, judged on the average of the last three (level 3: under -80 or -75 dBm).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The test expects 10 s to yield fewer than three readings, so nothing has been judged
        // yet. Five more seconds complete the third reading, and the weak average withdraws the
        // suggestion.
        assertNotNull("dropped before three readings", suggestion(app, "Wi2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull("weak network kept", suggestion(app, "Wi2"));
        // Only the weak network's suggestion may go. Another profile SSID's suggestion must still
        // be registered, showing the removal is targeted.
        boolean clubKept = false;
        for (WifiNetworkSuggestion s : wifi(app).getNetworkSuggestions()) {
            clubKept |= "Wi2_club".equals(s.getSsid());
        }
        assertTrue("other suggestions removed too", clubKept);
    }

    // ------------------------------------------------------------------ steps

    private static SharedPreferences prefs() {
        // The preferences are fetched again on each call because each test runs with a fresh
        // Application.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the system broadcast for a Wi-Fi switch change to the given WifiManager state.
     */
    private static Intent wifiSwitch(int state) {
        return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
    }

    /**
     * A paid member logged in on this device, as the login screen leaves it: device token (first
     * launch), login, account status saved, the account's Wi-Fi profile downloaded and parsed.
     */
    private static void member() {
        // nanoTime makes the email unique, so each call registers a distinct account with the API
        // stub.
        String email = "wifi-" + System.nanoTime() + "@example.com";
        // The returned user id is kept so it can be checked against the id the account status call
        // saves.
        String userId = AppHosts.api().addAccount(email, "secret12", "4", 1, 1);
        AppHosts.validatedNetwork();
        Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The device token counts as obtained once ACCESS_TOKEN holds a non-empty string. Login is
        // attempted only after that.
        assertTrue("device token", AppHosts.await(() -> !prefs().getString("ACCESS_TOKEN", "").isEmpty(), 10000));

        LoginDto login = new LoginDto();
        login.type = "email";
        login.param1 = email;
        login.param2 = "secret12";
        // The callback fills this one-element array with the response code. Null means no answer
        // yet, which is what the await polls on.
        String[] answer = new String[1];
        ApiAccessorImpl.getInstance().callLoginApi(login, callback(answer, null));
        assertTrue("login", AppHosts.await(() -> answer[0] != null, 10000));
        assertEquals("200", answer[0]);

        // The slot is cleared so the next wait ends only on the account status answer, not on the
        // login's.
        answer[0] = null;
        List<String> scope = new ArrayList<>(Arrays.asList("status", "user_id", "service_id", "menu_id", "permission"));
        ApiAccessorImpl.getInstance().callGetAccountInfoApi(new AccountStatusDto(scope),
                callback(answer, response -> new ClientStatusVo(response).saveAccount()));
        assertTrue("account status", AppHosts.await(() -> answer[0] != null, 10000));
        assertEquals(userId, prefs().getString("ACCOUNT_USER_ID", ""));

        boolean[] parsed = new boolean[1];
        ApiAccessorImpl.getInstance().callSubscribeProfileApi(new ProfileDto(ProfileDto.ProfileType.BASIC), new FileGetCallback() {
            @Override
            public void onSuccess() {
                // Parsing inside the success callback means parsed turns true only after the file
                // is both downloaded and parsed.
                ProfileParser.parseProfile(RuntimeEnvironment.getApplication(), true);
                parsed[0] = true;
            }

            @Override
            public void onFail(Exception e) {
                throw new AssertionError("profile download", e);
            }
        });
        assertTrue("profile", AppHosts.await(() -> parsed[0], 10000));
        // The stored Wi-Fi user name must be this account's user id with the realm appended, which
        // ties the parsed profile to this member.
        assertEquals(userId + "@psa.example", prefs().getString("WIFI_USERNAME", ""));
    }

    private interface OnAnswer {
        void accept(JSONObject response);
    }

    /**
     * Adapts an API answer for polling. It runs the optional follow-up, then stores response_code.
     * On failure it stores a "fail:" text, so a waiting test ends at once instead of timing out.
     */
    private static MainThreadCallback callback(String[] code, OnAnswer then) {
        return new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (then != null) {
                    then.accept(response);
                }
                // The code is set last, so a poll that sees it also sees the follow-up's effects.
                code[0] = response.optString("response_code");
            }

            @Override
            public void onFail(Exception e) {
                code[0] = "fail: " + e;
            }
        };
    }

}
