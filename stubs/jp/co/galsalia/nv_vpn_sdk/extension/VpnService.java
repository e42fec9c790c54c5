// Stand-in for the VPN engine's service (not served; a device-level VPN host normally loaded from the
// SDK's asset dex): a plain service that answers the SDK's "prepare", "connect" and "disconnect"
// requests and reports each state back to jp.co.galsalia.nv_vpn_sdk.VPNService with the action
// "status" and the int extras "code" (SDK_STATUS_CODE) and "error" (SDK_ERROR_CODE). No tunnel is
// built; consent is whatever android.net.VpnService.prepare answers.
package jp.co.galsalia.nv_vpn_sdk.extension;

import android.content.Intent;
import android.text.TextUtils;

import jp.co.galsalia.nv_vpn.SDK_ERROR_CODE;
import jp.co.galsalia.nv_vpn.SDK_STATUS_CODE;
import jp.co.galsalia.nv_vpn_sdk.VPNService;
import jp.co.galsalia.vpn.logic.GalsaLiaVpnService;

/**
 * VPN engine service started by VPNService (actions "prepare", "connect", "disconnect").
 */
public class VpnService extends android.net.VpnService {

    /** The session of this process: the server and user of the last accepted connect, or null. */
    private static String connectedServer = null;
    private static String connectedUser = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if ("prepare".equals(action)) {
            prepare();
        } else if ("connect".equals(action)) {
            connect(intent);
        } else if ("disconnect".equals(action)) {
            disconnect();
        }
        return START_NOT_STICKY;
    }

    /** Consent: PREPARE, then PREPARE_OK when the system holds the user's VPN consent, else PREPARE_CANCEL. */
    private void prepare() {
        report(SDK_STATUS_CODE.PREPARE, SDK_ERROR_CODE.CONNECT_ERROR_NONE);
        if (android.net.VpnService.prepare(this) == null) {
            report(SDK_STATUS_CODE.PREPARE_OK, SDK_ERROR_CODE.CONNECT_ERROR_NONE);
        } else {
            report(SDK_STATUS_CODE.PREPARE_CANCEL, SDK_ERROR_CODE.CONNECT_ERROR_CANCEL_PREPARE);
        }
    }

    /**
     * Connect: a system error when the engine was not loaded or the VPN has no consent; otherwise
     * CONNECTING, then CONNECTED for the server and user the request carries.
     */
    private void connect(Intent intent) {
        String server = intent.getStringExtra("server");
        String user = intent.getStringExtra("user");
        if (!GalsaLiaVpnService.isLoaded() || android.net.VpnService.prepare(this) != null
                || TextUtils.isEmpty(server) || TextUtils.isEmpty(user)) {
            report(SDK_STATUS_CODE.DISCONNECTED, SDK_ERROR_CODE.CONNECT_ERROR_SYSTEM);
            stopSelf();
            return;
        }
        if (server.equals(connectedServer) && user.equals(connectedUser)) {
            report(SDK_STATUS_CODE.CONNECTED, SDK_ERROR_CODE.CONNECT_ERROR_NONE);
            return;
        }
        report(SDK_STATUS_CODE.CONNECTING, SDK_ERROR_CODE.CONNECT_ERROR_NONE);
        connectedServer = server;
        connectedUser = user;
        report(SDK_STATUS_CODE.CONNECTED, SDK_ERROR_CODE.CONNECT_ERROR_NONE);
    }

    /** Disconnect: DISCONNECTING (when a session was up), then DISCONNECTED. */
    private void disconnect() {
        if (connectedServer != null) {
            report(SDK_STATUS_CODE.DISCONNECTING, SDK_ERROR_CODE.CONNECT_ERROR_NONE);
        }
        connectedServer = null;
        connectedUser = null;
        report(SDK_STATUS_CODE.DISCONNECTED, SDK_ERROR_CODE.CONNECT_ERROR_NONE);
        stopSelf();
    }

    /** The system took the VPN away (another VPN app, or consent withdrawn). */
    @Override
    public void onRevoke() {
        boolean wasUp = connectedServer != null;
        connectedServer = null;
        connectedUser = null;
        report(SDK_STATUS_CODE.REVOKED, SDK_ERROR_CODE.CONNECT_ERROR_NONE);
        if (wasUp) {
            report(SDK_STATUS_CODE.DISCONNECTED, SDK_ERROR_CODE.CONNECT_ERROR_NONE);
        }
        stopSelf();
    }

    /** Sends one state to the SDK's VPNService ("status" with "code" and "error"). */
    private void report(SDK_STATUS_CODE code, SDK_ERROR_CODE error) {
        Intent status = new Intent(this, VPNService.class);
        status.setAction("status");
        status.putExtra("code", code.intValue());
        status.putExtra("error", error.intValue());
        startService(status);
    }
}
