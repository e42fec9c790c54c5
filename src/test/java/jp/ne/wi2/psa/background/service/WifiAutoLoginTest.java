/*
 * Follows one open SSID from scan to captive-portal login. Setup starts the portal on the
 * reachability check's port with the profile's EAP user, writes a paid member's preferences
 * directly and parses the test profile, so no API server is involved. The test lets the service's
 * periodic scan create the suggestion, then joins the access point through WifiSteps and calls the
 * registered Wi-Fi callback's onAvailable. After that, the portal must report the device online,
 * the connectivity report and spot notification must be present, and a connectivity broadcast must
 * produce the app's network state change broadcast.
 */
package jp.ne.wi2.psa.background.service;

import static jp.ne.wi2.psa.background.service.WifiSteps.boot;
import static jp.ne.wi2.psa.background.service.WifiSteps.connectivity;
import static jp.ne.wi2.psa.background.service.WifiSteps.join;
import static jp.ne.wi2.psa.background.service.WifiSteps.scanResults;
import static jp.ne.wi2.psa.background.service.WifiSteps.suggestion;
import static jp.ne.wi2.psa.background.service.WifiSteps.wifiCallback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.ShadowWifiSuggestions;
import jp.ne.wi2.psa.WifiTestProfile;
import jp.ne.wi2.psa.background.receiver.NetworkStateChangeReceiver;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.stub.portal.CaptivePortalServer;

/**
 * From a scan to the hotspot login: TotalTrafficService's periodic scan turns a profile SSID into
 * a network suggestion; when the phone joins it the app logs in at the captive-portal stand-in by
 * WISPr. The member is as the login leaves one, with the profile as the download leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiSuggestions.class)
public class WifiAutoLoginTest {

    private static final String WI2_BSSID = "00:11:22:33:44:55";

    private Application app;
    private CaptivePortalServer portal;
    private ServiceController<TotalTrafficService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WifiSteps.reset();
        // The portal listens on the port of the reachability check URL, so the app's requests
        // after joining reach it.
        int port = Uri.parse(app.getString(R.string.check_reachable_domain)).getPort();
        portal = CaptivePortalServer.start(port);
        // The portal accepts the EAP credentials that the test profile carries, which are the ones
        // the parse below stores for the member.
        portal.addUser(WifiTestProfile.EAP_USER, WifiTestProfile.EAP_PASSWORD);

        // A paid member (status 4) on this device, the account's profile downloaded.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ACCOUNT_USER_ID", "psa0000042")
                .putString("ACCOUNT_STATUS", "4")
                .putInt("SERVICE_ID", 1)
                .commit();
        // Writing and parsing the test profile fills the stored SSID list and credentials that the
        // scan and the login use.
        WifiTestProfile.write(app);
        ProfileParser.parseProfile(app, true);
    }

    @After
    public void tearDown() {
        AppHosts.settle();
        if (service != null) {
            service.destroy();
        }
        if (portal != null) {
            portal.stop();
        }
    }

    @Test
    public void scanWithKnownSsidConfiguresNetworkAndLogsIn() {
        assertNull("open SSIDs wait for a scan", suggestion(app, "Wi2"));
        scanResults(app, ShadowScanResult.newInstance("Wi2", WI2_BSSID, "[ESS]", -60, 2412));
        service = Robolectric.buildService(TotalTrafficService.class, boot(app)).create().startCommand(0, 1);
        assertTrue("no suggestion after the scan", AppHosts.await(() -> suggestion(app, "Wi2") != null, 5000));
        // The portal is still offline after the suggestion appears, because login only starts on
        // joining.
        assertFalse(portal.isOnline());

        Network network = join(app, "Wi2", WI2_BSSID, -60);
        // onAvailable is called directly, and the portal is checked below without any wait, so the
        // login must complete within this call.
        wifiCallback(app).onAvailable(network);

        assertTrue("not logged in at the portal", portal.isOnline());
        assertTrue(portal.getRequests().contains("POST " + CaptivePortalServer.PATH_WISPR_LOGIN));
        assertEquals("Wi2", MyStatus.getInstance().getConnectedSsid());
        // The app must report the joined network as having connectivity after the login.
        assertEquals(Boolean.TRUE, shadowOf(connectivity(app)).getReportedNetworkConnectivity().get(network));
        Notification spot = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(app.getResources().getInteger(R.integer.local_push_spot));
        assertNotNull("no spot notification", spot);
        // The spot notification's text is built from the joined SSID.
        assertEquals(app.getString(R.string.notify_spot_text, "Wi2"), shadowOf(spot).getContentText().toString());

        // The system's connectivity broadcast: the app tells its screens which SSID it is on.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra("networkInfo", connectivity(app).getActiveNetworkInfo()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent changed = null;
        // Every broadcast sent so far is scanned, keeping the last one with the app's own action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (NetworkStateChangeReceiver.NETWORK_STATE_CHANGED_ACTION.equals(sent.getAction())) {
                changed = sent;
            }
        }
        assertNotNull("no network state change", changed);
        assertEquals("Wi2", changed.getStringExtra("ssid"));
    }
}
