package jp.ne.wi2.psa.service.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import jp.co.galsalia.nv_vpn.SDK_STATUS_CODE;
import jp.co.galsalia.nv_vpn_sdk.VPNService;
import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;

/**
 * VPN on and off through VPNManager, the VPN SDK's own VPNService and the engine stand-in, with
 * the probe and TMS calls going to the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VPNManagerTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    /**
     * On a secure Wi-Fi the Home switch "always use VPN" turns the VPN on (probe, connect, TMS
     * with the tunnel address) and, switched off again, turns it off; Home shows each state.
     */
    @Test
    public void homeSwitchTurnsVpnOnThenOff() {
        VpnHost host = new VpnHost();
        host.onWifi("Wi2eap");
        host.signIn();
        host.prefs().edit().putBoolean("VPN_TUTORIAL_AGREE", true).commit();
        // A null prepare result means the system already holds the VPN consent, so the click
        // connects without a consent screen.
        ShadowVpnService.setPrepareResult(null);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Robolectric runs none of the services Home started, so they are run here before the
        // state is checked.
        host.runServices();
        Switch vpnSwitch = home.findViewById(R.id.home_vpn_state_switch);
        TextView state = home.findViewById(R.id.home_vpn_state);
        assertTrue(vpnSwitch.isShown());
        assertEquals(SDK_STATUS_CODE.DISCONNECTED, VPNService.getStatus());

        // Only requests after this index count, so a TMS call made before the click cannot satisfy
        // the later check.
        int mark = AppHosts.api().requestLog().size();
        vpnSwitch.performClick();
        // Each poll runs the services again, because the SDK and the engine move each step on by
        // starting a service.
        assertTrue("connected", AppHosts.await(() -> {
            host.runServices();
            return VPNService.getStatus() == SDK_STATUS_CODE.CONNECTED;
        }, 10000));
        // Turning the switch on also turns on "always use VPN".
        assertTrue(MyStatus.getInstance().isForceVpn());
        assertTrue(VPNManager.getInstance().isVpnConnected());
        assertEquals(home.getString(R.string.home_vpn_state_connected), state.getText().toString());
        assertTrue("TMS told of the VPN address", AppHosts.await(() -> {
            List<String> log = AppHosts.api().requestLog();
            return log.subList(mark, log.size()).contains("PUT /feature/connect/tms -> 200");
        }, 5000));

        vpnSwitch.performClick();
        assertTrue("disconnected", AppHosts.await(() -> {
            host.runServices();
            return VPNService.getStatus() == SDK_STATUS_CODE.DISCONNECTED;
        }, 10000));
        assertFalse(MyStatus.getInstance().isForceVpn());
        assertEquals(SDK_STATUS_CODE.DISCONNECTED, VPNManager.getInstance().getConnectStatus());
        assertFalse(MyStatus.getInstance().getVpnConnectedStatus());
        assertEquals(home.getString(R.string.home_vpn_state_disconnected), state.getText().toString());
    }

    /**
     * The system no longer holds the VPN consent (another VPN app took it) when a background
     * connect request runs with "always use VPN" on: the engine reports a system error, and the
     * app treats it as a lost Wi-Fi: the VPN stays off and "always use VPN" is cleared.
     */
    @Test
    public void connectFailingWithSystemErrorClearsAlwaysVpn() {
        VpnHost host = new VpnHost();
        host.onWifi("Wi2eap");
        host.signIn();
        host.prefs().edit()
                .putBoolean("VPN_DIALOG_AGREE", true)
                .putBoolean("SETTING_FORCE_VPN", true)
                .commit();
        // A non-null prepare result means the consent is not held, which makes the engine's
        // connect fail.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONSENT"));

        // The connect is called directly, not through Home, to stand for a request made in the
        // background.
        VPNManager.getInstance().loginVpn();
        assertTrue("connect answered", AppHosts.await(() -> {
            host.runServices();
            // The wait is on "always use VPN" being cleared. The status is DISCONNECTED before and
            // after, so it cannot show that the answer has arrived.
            return !MyStatus.getInstance().isForceVpn();
        }, 10000));
        assertEquals(SDK_STATUS_CODE.DISCONNECTED, VPNService.getStatus());
        assertFalse(VPNManager.getInstance().isVpnConnectingOrConnected());
    }

    /**
     * The Home switch asks for the system's VPN consent first; refused, the app shows why VPN is
     * off, leaves the switch off with VPN not agreed and tells the server.
     */
    @Test
    public void homeSwitchWithoutConsentAsksForItAndRefusalLeavesVpnOff() {
        VpnHost host = new VpnHost();
        host.onWifi("Wi2eap");
        host.signIn();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONSENT"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.runServices();
        Switch vpnSwitch = home.findViewById(R.id.home_vpn_state_switch);
        // Only requests made after the click count toward "settings sent".
        int mark = AppHosts.api().requestLog().size();
        vpnSwitch.performClick();
        assertTrue("refusal shown", AppHosts.await(() -> {
            host.runServices();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && home.getString(R.string.vpn_disagree_dialog_message)
                    .equals(String.valueOf(shadowOf(d).getMessage()));
        }, 5000));
        assertFalse(vpnSwitch.isChecked());
        assertFalse(MyStatus.getInstance().isAcceptedVpn());
        assertFalse(MyStatus.getInstance().isForceVpn());
        assertTrue("settings sent", AppHosts.await(() -> {
            List<String> log = AppHosts.api().requestLog();
            return log.subList(mark, log.size()).contains("POST /feature/setting -> 200");
        }, 5000));
        // The refusal must not leave the engine started.
        assertEquals(SDK_STATUS_CODE.DISCONNECTED, VPNService.getStatus());
    }
}
