/*
 * Checks under Robolectric what CaptivePortalActivity does with the system's captive-portal
 * sign-in intent, depending on the Wi-Fi SSID that the shadowed WifiManager reports. signIn has to
 * run before the activity is built, because it sets the connection info that the activity sees
 * when setup() creates it. One case expects the intent handed on to the system login package with
 * the same network extra. The other expects nothing started. In both cases the activity finishes.
 */
package jp.ne.wi2.psa.presentation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The system's captive-portal sign-in request: handed on to the system's login screen for a
 * network the app cannot log in to itself, dropped for one it logs in to by WISPr.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptivePortalActivityTest {

    /**
     * Sets the given SSID, with a fixed BSSID, as the current connection of the application's
     * WifiManager shadow. It returns the sign-in intent that carries the network, so each test's
     * Wi-Fi state is set before its activity starts.
     */
    private static Intent signIn(String ssid, Network network) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        return new Intent(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN)
                .putExtra(ConnectivityManager.EXTRA_NETWORK, network);
    }

    @Test
    public void otherHotspotGoesToSystemLogin() {
        // Network ids 7 and 8 only keep the two tests' networks apart; neither test reads them.
        Network network = ShadowNetwork.newInstance(7);
        CaptivePortalActivity activity = Robolectric.buildActivity(CaptivePortalActivity.class,
                signIn("CoffeeShop", network)).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN, next.getAction());
        assertEquals("com.google.android.captiveportallogin", next.getComponent().getPackageName());
        // The forwarded intent must carry the very Network the system gave, so that the login
        // screen acts on that network.
        assertEquals(network, next.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wisprHotspotIsLeftToTheApp() {
        CaptivePortalActivity activity = Robolectric.buildActivity(CaptivePortalActivity.class,
                signIn("Wi2", ShadowNetwork.newInstance(8))).setup().get();

        // A null here means no screen was started at all, while the finishing check below still
        // shows the request was dropped.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
