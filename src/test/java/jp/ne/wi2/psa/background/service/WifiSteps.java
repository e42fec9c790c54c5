package jp.ne.wi2.psa.background.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;

import java.util.Arrays;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.wi2.psa.background.receiver.BootBroadcastReceiver;
import jp.ne.wi2.psa.common.util.CheckProc;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkSuggestionManager;

/** What the Wi-Fi tests do as the system would: boot, scan results, joining an access point. */
final class WifiSteps {

    private WifiSteps() {
    }

    /**
     * The app's singletons outlive a test's Application: clears what an earlier test left, and
     * turns the fringe settings on at level 3 (the signal check leaves weak access points out).
     */
    static void reset() {
        // MyStatus keeps the preferences of the Application it was made with; null makes the next
        // use build it anew.
        ReflectionHelpers.setStaticField(MyStatus.class, "instance", null);
        CheckProc checkProc = CheckProc.getInstace();
        // The receiver flags are cleared so the next test starts with none set.
        checkProc.setNetworkStateChangeReceiver(false);
        checkProc.setWifiSwitchStateChangeReceiver(false);
        checkProc.setWifiScanResultReceiver(false);
        checkProc.setWifiScanResultSuggestionReceiver(false);
        BootBroadcastReceiver.startTotalTrafficService = false;
        // Receivers held by the singleton from an earlier test are unregistered.
        ReceiverRegistService.getInstance().unregisterReceiver();
        WifiNetworkSuggestionManager.getInstance().setSuggestion(null);
        FringeSettings.setCheckWeakNetworkConnect(true);
        // At level 3 the connect border is -75 dBm built in, or -70 from the settings.
        FringeSettings.setRssiLevel(FringeSettings.RSSI_LEVEL3);
        FringeSettings.setPrioritize5G(false);
        FringeSettings.setChangePrioritize5G(false);
    }

    static WifiManager wifi(Application app) {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    static ConnectivityManager connectivity(Application app) {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The system's boot broadcast; returns the TotalTrafficService start it led to, or null. */
    static Intent boot(Application app) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // getNextStartedService consumes the queue and skips other services, so a second boot()
        // sees only the starts it caused.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null
                    && TotalTrafficService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    static boolean hasReceiver(Application app, String action) {
        return shadowOf(app).hasReceiverForIntent(new Intent(action));
    }

    static void scanResults(Application app, ScanResult... results) {
        shadowOf(wifi(app)).setScanResults(Arrays.asList(results));
    }

    /** The app's suggestion for the SSID that the phone may join on its own, or null. */
    static WifiNetworkSuggestion suggestion(Application app, String ssid) {
        for (WifiNetworkSuggestion s : wifi(app).getNetworkSuggestions()) {
            // A suggestion with auto-join off counts as none.
            if (ssid.equals(s.getSsid()) && s.isInitialAutojoinEnabled()) {
                return s;
            }
        }
        return null;
    }

    /** The phone has joined the access point: Wi-Fi is the active network. */
    static Network join(Application app, String ssid, String bssid, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        // 2412 MHz is channel 1 of the 2.4 GHz band.
        shadowOf(info).setFrequency(2412);
        shadowOf(wifi(app)).setConnectionInfo(info);
        shadowOf(connectivity(app)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return ShadowNetwork.newInstance(101);
    }

    /** The Wi-Fi callback TotalTrafficService registered with the system. */
    static ConnectivityManager.NetworkCallback wifiCallback(Application app) {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity(app)).getNetworkCallbacks()) {
            // Matched by simple class name; renaming the service's callback class breaks this
            // lookup.
            if ("WiFiCallback".equals(callback.getClass().getSimpleName())) {
                return callback;
            }
        }
        throw new AssertionError("TotalTrafficService registered no Wi-Fi callback");
    }
}
