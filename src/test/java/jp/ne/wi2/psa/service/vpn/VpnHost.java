package jp.ne.wi2.psa.service.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import jp.co.galsalia.nv_vpn.SDK_ERROR_CODE;
import jp.co.galsalia.nv_vpn.SDK_STATUS_CODE;
import jp.co.galsalia.nv_vpn_sdk.VPNService;
import jp.co.galsalia.nv_vpn_sdk.extension.VpnService;
import jp.co.galsalia.vpn.logic.GalsaLiaVpnService;
import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.presentation.dialog.TutorialBackgroundLocationDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialBatterySettingDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialLocationDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialLocationWarningDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialVpnDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialWiFi11Dialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialWiFiDialog;
import jp.ne.wi2.psa.presentation.fragment.setting.MenuFlow;

/**
 * The host's part of the VPN tests. Robolectric runs no started service by itself: this runs the
 * SDK's VPNService and the engine service the way the system would, one instance each, and plays
 * the system's VPN network (up with a tunnel address while the engine reports CONNECTED). It also
 * signs a device in and puts it on a Wi-Fi, and clears the static state the VPN classes keep.
 */
final class VpnHost {

    /**
     * The id is fixed, so the network added on CONNECTED and the one removed on DISCONNECTED are
     * the same network.
     */
    private static final int VPN_NET_ID = 77;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private ServiceController<VPNService> sdk;
    private ServiceController<VpnService> engine;
    /**
     * The start id rises across both services, so every start command gets a new id, as the system
     * would give.
     */
    private int startId;

    /** A new process: the VPN classes' singletons, SDK state and Home's shared tutorial dialogs start over. */
    VpnHost() {
        // VPNManager gets a new instance in place; the other singletons are set to null.
        ReflectionHelpers.setStaticField(VPNManager.class, "instance", ReflectionHelpers.callConstructor(VPNManager.class));
        ReflectionHelpers.setStaticField(MyStatus.class, "instance", null);
        ReflectionHelpers.setStaticField(TMSManager.class, "instance", null);
        // Home's tutorial dialogs keep a static instance. One left by an earlier test would belong
        // to an activity that no longer exists.
        for (Class<?> dialog : new Class<?>[]{TutorialLocationDialog.class, TutorialBackgroundLocationDialog.class,
                TutorialVpnDialog.class, TutorialWiFiDialog.class, TutorialWiFi11Dialog.class,
                TutorialLocationWarningDialog.class, TutorialBatterySettingDialog.class}) {
            ReflectionHelpers.setStaticField(dialog, "instance", null);
        }
        // The SDK's static flags and statuses go back to not started and DISCONNECTED, the state
        // the tests check before any click.
        ReflectionHelpers.setStaticField(VPNService.class, "inited", false);
        ReflectionHelpers.setStaticField(VPNService.class, "force_status_callback", false);
        ReflectionHelpers.setStaticField(VPNService.class, "startService", false);
        ReflectionHelpers.setStaticField(VPNService.class, "startServiceForeground", false);
        ReflectionHelpers.setStaticField(VPNService.class, "vpn_status", SDK_STATUS_CODE.DISCONNECTED);
        ReflectionHelpers.setStaticField(VPNService.class, "vpn_connect_status", SDK_STATUS_CODE.DISCONNECTED);
        ReflectionHelpers.setStaticField(VPNService.class, "vpn_last_error", SDK_ERROR_CODE.CONNECT_ERROR_NONE);
        // The callback map is cleared in place, so listeners registered by an earlier test's
        // objects are no longer called.
        ReflectionHelpers.<Map<?, ?>>getStaticField(VPNService.class, "callbacks").clear();
        ReflectionHelpers.setStaticField(GalsaLiaVpnService.class, "loaded", false);
        ReflectionHelpers.setStaticField(VpnService.class, "connectedServer", null);
        ReflectionHelpers.setStaticField(VpnService.class, "connectedUser", null);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The device is on the Wi-Fi ssid, validated, as the active network. */
    void onWifi(String ssid) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the lookup by type and the active network report this Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        AppHosts.validatedNetwork();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
    }

    /**
     * Signs a new stand-in account in on this device as the login does (login, account status,
     * role with Secure Wi-Fi, the Wi-Fi profile's credentials). Returns its email.
     */
    String signIn() {
        String email = "vpn-" + UUID.randomUUID() + "@example.com";
        String userId = AppHosts.api().addAccount(email, "secret12", "4", 0, 1);
        MenuFlow.signIn(email, "secret12");
        // These are written after MenuFlow.signIn, so nothing stored during sign-in can replace
        // the role and Wi-Fi credentials the VPN code reads.
        prefs().edit()
                .putString("ROLE_SECURE_WIFI_MST", "2")
                .putBoolean("ROLE_TMS_MST", true)
                .putBoolean("ROLE_VPN_MST", true)
                .putString("WIFI_USERNAME", userId + "@wi2.ne.jp")
                .putString("WIFI_PASSWORD", "eap-" + userId)
                .commit();
        return email;
    }

    /**
     * Runs the services started so far (the SDK's and the engine's, in order, and those they start
     * in turn) and the main looper with its clock, until none is left. Other services are not this host's.
     */
    void runServices() {
        // At most 20 rounds: services that keep starting each other cannot hang a test. Any starts
        // still queued after the last round are left as they are.
        for (int round = 0; round < 20; round++) {
            boolean ran = false;
            Intent intent;
            // Queued starts are taken in the order they were made. Starts of other services are
            // removed from the queue and never run.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // An intent with no component gets an empty name, which matches neither service,
                // so it is dropped.
                String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (VPNService.class.getName().equals(name)) {
                    // The network is updated before the SDK handles the status, so it is already
                    // up or gone when the SDK and the app react.
                    followEngine(intent);
                    // The service is created on its first start only; later starts reuse it, one
                    // instance, as the system keeps.
                    if (sdk == null) {
                        sdk = Robolectric.buildService(VPNService.class).create();
                    }
                    sdk.withIntent(intent).startCommand(0, ++startId);
                    ran = true;
                } else if (VpnService.class.getName().equals(name)) {
                    if (engine == null) {
                        engine = Robolectric.buildService(VpnService.class).create();
                    }
                    engine.withIntent(intent).startCommand(0, ++startId);
                    ran = true;
                }
            }
            // The app posts some of its answers a few ms ahead (VPNManager's dialogs and listener calls).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // A round that ran a service loops again, because that service may have queued more
            // starts.
            if (!ran) {
                return;
            }
        }
    }

    /** The system's VPN network: up with a tunnel address when the engine reports CONNECTED, gone on DISCONNECTED. */
    private void followEngine(Intent status) {
        // Only "status" intents carry the engine's state; any other intent leaves the network as
        // it is.
        if (!"status".equals(status.getAction())) {
            return;
        }
        // A missing code reads as -1.
        int code = status.getIntExtra("code", -1);
        Network vpn = ShadowNetwork.newInstance(VPN_NET_ID);
        if (code == SDK_STATUS_CODE.CONNECTED.intValue()) {
            shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(cm).setNetworkCapabilities(vpn, caps);
            LinkProperties link = new LinkProperties();
            // This /32 address is the tunnel address the app is expected to send to TMS.
            link.addLinkAddress(new LinkAddress("10.200.3.4/32"));
            shadowOf(cm).setLinkProperties(vpn, link);
        } else if (code == SDK_STATUS_CODE.DISCONNECTED.intValue()) {
            // The network is removed by the same fixed id it was added with.
            shadowOf(cm).removeNetwork(vpn);
        }
    }
}
