/*
 * Drives a VPN SDK from the app: it initializes the SDK, decides from the network type, stored
 * settings and Wi-Fi security whether a VPN should run, and issues connect or disconnect requests.
 * sendConnectRequest works through that decision; a connect goes through a probe API call whose
 * success reaches connectVPN, while disconnects go through disConnectVPN. The SDK's callback
 * object routes status codes to the prepare, connect and disconnect handlers, which update the
 * cached SDK status, the progress flags and preferences, and notify the current context when it
 * implements VPNManagerListener. Once connected, the VPN's IPv4 address is looked up, with
 * retries, and handed to TMSManager. The public entry points loginVpn, logoutVpn and finishVpn
 * lock the singleton so requests do not interleave.
 */
package jp.ne.wi2.psa.service.vpn;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

import jp.co.galsalia.nv_vpn.SDK_ERROR_CODE;
import jp.co.galsalia.nv_vpn.SDK_STATUS_CODE;
import jp.co.galsalia.nv_vpn_sdk.VPNService;
import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.NetworkUtil;
import jp.ne.wi2.psa.common.util.NotificationUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.service.facade.dto.wifi.SettingDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.DeviceInfoListVo;

import org.json.JSONObject;

/**
 * Process-wide singleton; the context field is reassigned by init, isPrepared and prepareVPN, so
 * dialogs and listener callbacks go to whichever context passed in last.
 */
public class VPNManager {

    /**
     * Used as the log tag for every call in this class except the API callbacks, which log under
     * their own literal tags.
     */
    private static final String LOG_TAG = VPNManager.class.getSimpleName();
    /**
     * Default shared preferences, read for the stored Wi-Fi credentials, the device number and the
     * settings that this class writes.
     */
    private final SharedPreferences pref;

    /**
     * Three-step progress marker shared by the init, connect and disconnect flags: NotYet means
     * idle, Now means a request is under way, Already means done.
     */
    public enum Status {
        NotYet,
        Now,
        Already,
    }

    /**
     * Created eagerly when the class loads, so the constructor reads PSAApp, which must already be
     * set up by then.
     */
    private static VPNManager instance = new VPNManager();

    // VPN制御用
    private Context context;
    private Status initStatus = Status.NotYet;
    /**
     * Set to Now once an SDK connect call has been issued and to Already once the SDK reports
     * CONNECTED; cleared by the disconnect paths.
     */
    private Status connectStatus = Status.NotYet;
    private Status disConnectStatus = Status.NotYet;
    /**
     * Rebuilt by updateVPNParams right before each SDK connect call, so changes to the credentials
     * apply on the next connect.
     */
    private VPNService.ConnectVPN_Params connectParams;
    /**
     * Cached SDK status, refreshed by getConnectStatus and by the connect and disconnect
     * callbacks; isVpnConnected reads only this cache.
     */
    private SDK_STATUS_CODE vpnConnectStatus = SDK_STATUS_CODE.DISCONNECTED;
    /**
     * Starts as PREPARED; prepareCallback overwrites it with every prepare status, and prepareVPN
     * skips a new SDK prepare while it reads PREPARE.
     */
    private SDK_STATUS_CODE vpnPrepareStatus = SDK_STATUS_CODE.PREPARED;
    private AlertDialog vpnDisagreeDialog;
    /**
     * Counts address lookups since the last CONNECTED callback that reset it; it only feeds the
     * log.
     */
    private int getIpRetryCount = 0;
    private String pattern = "10\\.(20[0-4]|21[0-3])(\\.[0-9]{1,3}){2}";

    private VPNManager() {
        pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getInstance());
        context = PSAApp.getContext();

    }

    /**二重確認アラートダイアログの閉じる
     */
    public void closeAlertDialog() {
        // Drops the reference only when the dialog was actually showing, so a dialog that was
        // built but is no longer visible stays referenced.
        if (vpnDisagreeDialog != null) {
            if (vpnDisagreeDialog.isShowing()) {
                vpnDisagreeDialog.dismiss();
                vpnDisagreeDialog = null;
            }
        }
    }

    public static VPNManager getInstance() {
        return instance;
    }

    /**
     * 初期化処理
     *
     * @param context     Context
     * @param autoConnect 自動接続
     */
    public void init(Context context, boolean autoConnect) {
        // The context is stored even when init then returns early, so later dialogs and listener
        // calls use the most recent caller.
        this.context = context;

        Log.d(LOG_TAG, "init");
        // The check runs before the lock, so two threads can both pass it; inside the lock the
        // status is set to Now at once.
        if (initStatus != Status.NotYet) {
            Log.d(LOG_TAG, "initStatus ");
            return;
        }

        synchronized (this) {

            initStatus = Status.Now;

            try {

                Log.d(LOG_TAG, "NV_VPNService.init 実行");
                VPNService.init(PSAApp.getInstance());
                // Marked Already before getConnectStatus and registerCallback run, because
                // getConnectStatus would call init again while the status is not Already, and
                // registerCallback returns without doing anything in that case.
                initStatus = Status.Already;

                vpnConnectStatus = getConnectStatus();
                // The callback is registered with this.context, so SDK events reach the handlers
                // below from here on.
                registerCallback();
                resumeCallback();

                Log.d(LOG_TAG, "init already ");

                // The automatic connect runs inside the lock, going through the same checks as
                // loginVpn.
                if (autoConnect) {
                    sendConnectRequest();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "init exception: " + e.getMessage());
            }
        }
    }

    /**
     * 切断処理
     */
    private void finish() {
        // Tears down in order: stop receiving SDK events, ask for a disconnect, shut the SDK down,
        // then reset the local flags and tell the listener that the VPN is off.
        Log.d(LOG_TAG, "NV_VPNService.finish 実行");
        try {
            unregisterCallback();
            disConnectVPN();
            VPNService.finish(PSAApp.getInstance());
            setInitStatus(Status.NotYet);
            setConnectStatus(Status.NotYet);

            // Re-reads the SDK status after the flags were reset to NotYet, which goes through
            // getConnectStatus and its init check.
            vpnConnectStatus = getConnectStatus();

            if(context instanceof VPNManagerListener) {
                ((VPNManagerListener) context).changedVpnConnect(false);
            }
            // Short pause before returning, still inside the caller's lock when reached from
            // finishVpn.
            Thread.sleep(200);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Logout exception", e);
        }
    }

    /**
     * VPN接続状態取得（VPN制御用）
     *
     * @return
     */
    public SDK_STATUS_CODE getConnectStatus() {
        // Any status query on an uninitialized manager first tries init without auto-connect.
        if (getInitStatus() != Status.Already) {
            init(this.context, false);
        }

        try {

            Log.d(LOG_TAG, "NV_VPNService.getStatus 実行");
            // On an SDK exception the previous cached value is returned unchanged, so the result
            // can lag behind the real state.
            vpnConnectStatus = VPNService.getStatus();
            Log.d(LOG_TAG, "NV_VPNService.getStatus = " + vpnConnectStatus.toString());
        } catch (Exception e) {
            Log.d(LOG_TAG, "getStatus exception: " + e.getMessage());
        }
        return vpnConnectStatus;
    }

    /**
     * VPNService 経由で isPrepared を取得する
     */
    public Boolean isPrepared(Context context) {
        // Replaces the stored context with the caller's before the SDK is queried.
        this.context = context;

        if (getInitStatus() != Status.Already) {
            init(this.context, false);
        }

        try {
            Log.d(LOG_TAG, "NV_VPNService.isPrepared 実行");
            return VPNService.isPrepared(context);
        } catch (Exception e) {
            Log.d(LOG_TAG, "getStatus exception: " + e.getMessage());
        }
        // Reached only when the SDK call throws; a failure is reported as not prepared.
        return false;
    }

    /**
     * コールバックの設定
     */
    private void registerCallback() {
        // Does nothing until init has marked the SDK ready; init sets Already first so this call
        // goes through.
        if (getInitStatus() != Status.Already) {
            return;
        }
        Log.d(LOG_TAG, "NV_VPNService.registerCallback 実行");
        VPNService.registerCallback(this.context, callback);
    }

    /**
     * コールバックの解除
     */
    private void unregisterCallback() {
        Log.d(LOG_TAG, "NV_VPNService.unregisterCallback 実行");
        VPNService.unregisterCallback(this.context);
    }

    /**
     * コールバックの再開
     */
    private void resumeCallback() {
        Log.d(LOG_TAG, "NV_VPNService.resumeCallback 実行");
        VPNService.resumeCallback(this.context);
    }

    /**
     * VPN準備（ライセンス認証）
     */
    public void prepareVPN(Context context) {

        // The SDK prepare flow and the disagree dialog both use this context, so it must be able
        // to show dialogs.
        this.context = context;

        // 【VPN判断】VPNダイアログが表示されたタイミングでisPreparedがtrue = 利用者が同意したかで判断する
        // 【VPN判断】VPNライセンス認証
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
        Boolean isPrepare = isPrepared(this.context);
        // Stores whether the VPN is already prepared under VPN_DIALOG_AGREE before any new prepare
        // request, so the stored value follows the current SDK answer even when the method then
        // returns early.
        editor.putBoolean("VPN_DIALOG_AGREE", isPrepare).apply();

        // PREPARE means a prepare is still in progress according to the last callback, so a second
        // request is not sent.
        if(vpnPrepareStatus == SDK_STATUS_CODE.PREPARE) {
            return;
        }

        if (getInitStatus() != Status.Already) {
            init(this.context, false);
        }

        try {
            Log.d(LOG_TAG, "NV_VPNService.prepareVPN 実行 isPrepared: " + isPrepare);
            VPNService.prepareVPN(this.context);
        } catch (Exception e) {
            Log.e(LOG_TAG, "prepareVPN exception", e);
        }
    }

    /**
     * VPNパラメータの更新処理
     */
    private void updateVPNParams() {
        // The local named user holds the stored password and pass holds the user name; the
        // assignments below place them into the SDK parameters accordingly.
        String user = pref.getString("WIFI_PASSWORD", "");
        // Prefers the composite name built by createVPNUserName; while that is still empty, the
        // plain stored Wi-Fi user name is used.
        String pass = vpnUserName.isEmpty() ?
                pref.getString("WIFI_USERNAME", "") : vpnUserName;

        // VPN用ユーザー名出力
        Log.d(LOG_TAG, "VPN user name. connectParams.user = " + pass);

        // A new parameter object each time, filled from preferences and app resources; the same
        // user name also goes into the local identity field.
        connectParams = new VPNService.ConnectVPN_Params();
        connectParams.user = pass;
        connectParams.pass = user;
        connectParams.server = ResourceUtil.getString(R.string.vpn_param_server);
        connectParams.p_dns_server = "";
        connectParams.s_dns_server = "";
        connectParams.secret = ResourceUtil.getString(R.string.vpn_param_secret);
        connectParams.local = pass;
        connectParams.remote = ResourceUtil.getString(R.string.vpn_param_server);
        connectParams.lifetimeMinutes = ResourceUtil.getInteger(R.integer.vpn_param_lifetime_minutes);
        connectParams.deadPeerDetectionRate = ResourceUtil.getInteger(R.integer.vpn_param_dead_peer_detection_rate);
        connectParams.disconnectOnScreenOff = -1;
        connectParams.notification_id = R.integer.local_push_foreground;
        connectParams.notification = NotificationUtil.getNotification(PSAApp.getContext());
    }

    /**
     * VPN接続
     */
    private boolean connectVPN() {

        // The status is read first, and that read already runs init when needed, so the init check
        // below is only a second attempt.
        SDK_STATUS_CODE status = getConnectStatus();
        if (getInitStatus() != Status.Already) {
            init(context, false);
        }

        // Already connected: no SDK call is made, but the address lookup and the TMS hand-off
        // still run.
        if (status == SDK_STATUS_CODE.CONNECTED) {

            Log.d(LOG_TAG, "VPN接続済");
            setConnectStatus(Status.Already);

            // The address lookup can wait up to 50 s, so it runs off the calling (main) thread.
            new Thread(() -> {
                try {
                    // Starts the 50 s window that getIpAddress measures its retries against.
                    start = System.currentTimeMillis();

                    String ip = getIpAddress();
                    TMSManager.getInstance().connectTms(ip);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "TMS圧縮連携エラー: " + e.getLocalizedMessage());
                }
            }).start();
            return true;

        } else if (status == SDK_STATUS_CODE.CONNECTING) {
            // The handler uses the current thread's looper, falling back to the main looper, so
            // the delayed reset can also be posted from background threads.
            Handler handler = new Handler(getLooper());
            // If the SDK is still busy connecting, the Now flag is cleared after 5000 ms unless a
            // callback has changed it by then.
            handler.postDelayed(() -> {
                Log.d(LOG_TAG, "VPN接続中");
                if (connectStatus == Status.Now) {
                    setConnectStatus(Status.NotYet);
                }
            }, 5000);

        } else if (status == SDK_STATUS_CODE.DISCONNECTED || status == SDK_STATUS_CODE.DISCONNECTING) {
            // Both stored credentials must be non-blank before the SDK is asked to connect;
            // otherwise only an error is logged and false is returned.
            String id = pref.getString("WIFI_USERNAME", "");
            String pw = pref.getString("WIFI_PASSWORD", "");

            if (StringUtil.isBlank(id) || StringUtil.isBlank(pw)) {
                Log.e(LOG_TAG, "Error VPN NetworkID/PW isNull");
            } else {
                try {

                    Log.d(LOG_TAG, "NV_VPNService.connectVPN 実行 " + status);
                    updateVPNParams();
                    VPNService.connectVPN(context, connectParams);
                    // Success here only means that the SDK accepted the request; the connected
                    // state arrives later through connectCallback.
                    setConnectStatus(Status.Now);
                    return true;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "connectVPN exception", e);
                }
            }
        } else {
            Log.d(LOG_TAG, "NV_VPNService.connectVPN 実行対象外 " + status);
            Log.d(LOG_TAG,
                    "Status Not match L" + this.connectStatus.toString() + " / S" + this.disConnectStatus.toString());
        }

        // Returns false for CONNECTING, for missing credentials, for an SDK exception and for any
        // other status.
        return false;

    }


    /**
     * VPN切断
     */
    private void disConnectVPN() {

        // Mirrors connectVPN: it reads the status, then acts according to which phase the SDK is
        // in.
        SDK_STATUS_CODE status = getConnectStatus();
        if (initStatus != Status.Already) {
            init(context, false);
        }
        // Already disconnected: only the local flags are updated, and no SDK call is made.
        if (status == SDK_STATUS_CODE.DISCONNECTED) {

            Log.d(LOG_TAG, "VPN切断済");
            setConnectStatus(Status.NotYet);
            setDisConnectStatus(Status.Already);
        } else if (status == SDK_STATUS_CODE.DISCONNECTING) {

            // While the SDK is disconnecting, a pending Now flag is cleared after 5000 ms if
            // nothing has changed it by then.
            Handler handler = new Handler(getLooper());
            handler.postDelayed(() -> {
                Log.d(LOG_TAG, "VPN切断中");
                if (disConnectStatus == Status.Now) {
                    setDisConnectStatus(Status.NotYet);
                }
            }, 5000);

        } else if (status == SDK_STATUS_CODE.CONNECTED || status == SDK_STATUS_CODE.CONNECTING) {
            try {
                Log.d(LOG_TAG, "NV_VPNService.disConnectVPN 実行 " + status);
                // Also covers CONNECTING, so a connect still in progress is cancelled.
                VPNService.disconnectVPN(context);
                setDisConnectStatus(Status.Now);
            } catch (Exception e) {
                Log.e(LOG_TAG, "disConnectVPN exception", e);
            }
        } else {
            // Any status outside the four above, such as prepare states, only clears the connect
            // flag.
            Log.d(LOG_TAG, "NV_VPNService.disConnectVPN 実行対象外 " + status);
            setConnectStatus(Status.NotYet);
        }
    }

    /**
     * 初期化後に呼ばれるコールバック
     */
    private void prepareCallback(SDK_ERROR_CODE errorCode, SDK_STATUS_CODE statusCode) {
        // Handles the license consent flow; only PREPARE_OK and PREPARE_CANCEL with their matching
        // error codes change settings.
        Log.d(LOG_TAG, String.format("prepareCallback errorCode: %s statusCode: %s", errorCode, statusCode));

        // Stored before the switch so that prepareVPN sees PREPARE, and any later state, even when
        // the switch returns early.
        this.vpnPrepareStatus = statusCode;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = sp.edit();

        switch (statusCode) {
            // Returning here also skips the listener notification and the settings API call at the
            // end.
            case PREPARE:
                // 処理の過渡期なので何もしない
                return;
            case PREPARE_OK:
                // A PREPARE_OK that carries an error is ignored completely.
                if (errorCode != SDK_ERROR_CODE.CONNECT_ERROR_NONE) {
                    return;
                }
                ReproHelper.shared().track(REvent.Main.VPN_CONSENT_OK);

                // Closes a leftover disagree dialog from an earlier refusal once consent is given.
                closeAlertDialog();
                editor.putBoolean("VPN_DIALOG_AGREE", true);

                // 【VPN判断】VPNライセンス認証、自動暗号化のデフォルトは「ON」
                editor.putBoolean("SETTING_AUTO_ENCRYPTION", true);
                editor.putBoolean("SETTING_FORCE_VPN", false);
                // commit writes synchronously, so the delayed closeVpnDialog below reads the new
                // consent value from the same preferences.
                editor.commit();
                break;
            case PREPARE_CANCEL:
                // VPNダイアログに対して利用者が「同意しなかった」ときのメッセージダイアログ表示
                if (errorCode != SDK_ERROR_CODE.CONNECT_ERROR_CANCEL_PREPARE) {
                    return;
                }
                // Refusal is only acted on when the SDK reports the cancel error code.
                ReproHelper.shared().track(REvent.Main.VPN_CONSENT_NG);

                // アラートが表示中でなければ表示する
                if(vpnDisagreeDialog != null && vpnDisagreeDialog.isShowing()) {
                    // 何もしない
                } else {
                    // The dialog is built 5 ms later on a looper thread; while one is already
                    // showing, no second dialog is created.
                    Handler handler = new Handler(getLooper());
                    handler.postDelayed(() -> {
                        AlertDialog.Builder _vpnDisagreeDialog = new AlertDialog.Builder(context);
                        _vpnDisagreeDialog.setTitle(R.string.vpn_disagree_dialog_title);
                        _vpnDisagreeDialog.setMessage(R.string.vpn_disagree_dialog_message);

                        _vpnDisagreeDialog.setPositiveButton("OK", (dialog, which) -> {

                            // アラートメッセージでOKを押した場合に閉じる
                            if (context instanceof VPNManagerListener) {
                                // Callbackを実行
                                ((VPNManagerListener) context).closeVpnDisagreeDialog();
                            }
                        });

                        // Kept in the field so that closeAlertDialog and a later consent can
                        // dismiss it.
                        vpnDisagreeDialog = _vpnDisagreeDialog.create();
                        vpnDisagreeDialog.show();

                    }, 5);
                }

                // A refusal switches off consent, automatic encryption and forced VPN together.
                editor.putBoolean("VPN_DIALOG_AGREE", false);
                editor.putBoolean("SETTING_AUTO_ENCRYPTION", false);
                editor.putBoolean("SETTING_FORCE_VPN", false);
                editor.commit();

                break;
            // PREPARED and REVOKED end here as well, with no listener call and no settings API
            // call.
            case REVOKED:
            default:
                return;
        }



        // リスナーを取得
        if(context instanceof VPNManagerListener) {
            // Posted with a 5 ms delay; the listener receives the consent value as saved in
            // preferences.
            Handler handler = new Handler(getLooper());
            handler.postDelayed(() -> {
                ((VPNManagerListener) context).closeVpnDialog(sp.getBoolean("VPN_DIALOG_AGREE", false));
            },5);
        }
        // VPN 許可の変化にかかわらず実行
        callSettingApi();
    }

    /**
     * VPN接続中/接続済み時に呼ばれるコールバック
     */
    private void connectCallback(SDK_ERROR_CODE errorCode, SDK_STATUS_CODE statusCode) {
        // Handles the SDK moving towards or into the connected state; CONNECTING only updates the
        // cached status.
        Log.d(LOG_TAG, String.format("connectCallback errorCode: %s statusCode: %s", errorCode, statusCode));

        this.vpnConnectStatus = statusCode;
        switch (statusCode) {
            case CONNECTED:

                // MyStatus holds the app-wide VPN flags; its connected flag tells a first
                // CONNECTED event apart from repeated ones.
                MyStatus ms = MyStatus.getInstance();

                // Wi-Fiセキュア判定用
                String nowSSID = WifiUtil.getNowSSID();

                // The TMS hand-off, the push and the listener call need an error-free CONNECTED
                // event; the flag and the policy check below run either way.
                if (errorCode == SDK_ERROR_CODE.CONNECT_ERROR_NONE) {
                    Log.d(LOG_TAG, "VPN connect OK");

                    // Only the first CONNECTED after a disconnect starts the address lookup and
                    // the local push, because the flag is set right after this block and cleared
                    // by disConnectCallback.
                    if(!ms.getVpnConnectedStatus()) {

                        getIpRetryCount = 0;

                        // 【圧縮連携】VPN+TMSのタイミング制御
                        try {

                            start = System.currentTimeMillis();
                            // Unlike connectVPN, this lookup runs on the callback's thread and can
                            // wait up to 50 s before connectTms gets an address.
                            TMSManager.getInstance().connectTms(getIpAddress());

                        } catch (Exception e) {
                            Log.e(LOG_TAG, "TMS圧縮連携エラー: " + e.getLocalizedMessage());
                        }

                        NotificationUtil.sendLocalPush(null, null, R.integer.local_push_vpn);

                    }

                    if(context instanceof  VPNManagerListener) {
                        ((VPNManagerListener) context).changedVpnConnect(true);
                    }

                }

                // Set even when the event carried an error.
                ms.setVpnConnectedStatus(true);

                // A connected VPN is taken down again when consent is missing, when the Wi-Fi is
                // secure and VPN is not forced, or when on mobile data without data saving.
                boolean isForce = ms.isForceVpn();
                // Wi-Fi セキュアだがその例外としてVPN 強制がある場合
                if(!ms.isAcceptedVpn() || (WifiUtil.isWi2Secure(nowSSID) && !isForce)) {
                    // The connect is checked against policy afterwards because the SDK can report
                    // CONNECTED from a connect that was started earlier.
                    Log.d(LOG_TAG, "VPN接続済みでWi-FiのVPN権限未承認 or セキュアWi-Fiなので" +
                            "VPN切断要求 " + nowSSID);
                    sendDisConnectRequest();
                } else if("mobile".equals(nowSSID) && !ms.isSaveMobile()) {
                    Log.d(LOG_TAG, "VPN接続済みでLTEのVPN権限がないのでVPN切断要求");
                    sendDisConnectRequest();
                }

                break;

            case CONNECTING:
                // Do nothing
                break;

        }
    }

    /**IPアドレス取得
     *
     * (VPNがつながった状態で)
     * VPNネットワークの LinkAddress から IPv4 アドレスを取得する。
     * pattern に一致しない場合は一定時間リトライする
     */
    private long start = 0;
    /**
     * start is set by each caller before the lookup; now is written only after a retry sleep, so
     * the first check can use a value left from an earlier lookup.
     */
    private long now = 0;

    /**
     * Scans every network for a VPN transport and takes its first address that looks like IPv4 (a
     * dot past the first character), then falls back to the Wi-Fi address when not on mobile data.
     */
    private String getIpAddress() {
        ConnectivityManager manager =
                (ConnectivityManager) PSAApp.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, or with a non-Wi-Fi one, the SSID is taken to be "mobile",
        // which also blocks the Wi-Fi fallback below.
        NetworkInfo info = manager.getActiveNetworkInfo();
        WifiManager wifiManager = (WifiManager) PSAApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        String ssid = "";
        if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI)) {
            ssid = WifiUtil.trimQuote(wifiManager.getConnectionInfo().getSSID());
        } else {
            ssid = "mobile";
        }
        Log.d(LOG_TAG, "Connect TMS SSID=" + ssid);

        // Networks are visited in the order the system returns them; the first VPN network that
        // yields an IPv4-looking address ends the search.
        Network[] networks = manager.getAllNetworks();
        String ipaddr = "";
        boolean isNet = false;
        for (int i = 0; i < networks.length; i++) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(networks[i]);
            if (capabilities != null) {
                // Recomputed for each network, so it describes only the network currently being
                // checked.
                isNet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                LinkProperties linkProperties = manager.getLinkProperties(networks[i]);
                // This loop only logs addresses; an exception, for example from missing link
                // properties, is swallowed and the network is still checked below.
                try {
                    for (int idx = 0; idx < linkProperties.getLinkAddresses().size(); idx++) {
                        String hostAddress = linkProperties.getLinkAddresses().get(idx).getAddress().getHostAddress();

                        if (!"".equals(hostAddress) && hostAddress.indexOf(".") > 0) {
                            Log.d(LOG_TAG, "Connect TMS IF IP ->" + hostAddress + " VPN:" + Boolean.toString(isNet));
                        }
                    }
                } catch (Exception e) {
                }

                if (isNet) {
                    // If no address in the list looks like IPv4, ipaddr keeps the last one seen,
                    // such as an IPv6 address, and the outer loop continues.
                    for (int idx = 0; idx < linkProperties.getLinkAddresses().size(); idx++) {
                        ipaddr = linkProperties.getLinkAddresses().get(idx).getAddress().getHostAddress();
                        if (!"".equals(ipaddr) && ipaddr.indexOf(".") > 0) {
                            break;
                        }
                    }

                    // IPアドレスが取得できたら
                    if (!"".equals(ipaddr) && ipaddr.indexOf(".") > 0) {
                        // Stops at the first VPN network with an IPv4-looking address; other VPN
                        // networks are not checked.
                        break;
                    }

                }
            }
        }
        // The Wi-Fi fallback applies only when no VPN address was found at all, so ipaddr is still
        // empty.
        if (!ssid.equals("mobile")) {
            // 直接IP FIX
            if ("".equals(ipaddr)) {
                WifiInfo wifiInfo = WifiUtil.getConnectionInfo(wifiManager);
                if (wifiInfo != null) {
                    int ipAddress = wifiInfo.getIpAddress();
                    // The Wi-Fi address integer is read low byte first: 0x0100A8C0 gives
                    // 192.168.0.1.
                    ipaddr = ((ipAddress >> 0) & 0xFF) + "." +
                            ((ipAddress >> 8) & 0xFF) + "." +
                            ((ipAddress >> 16) & 0xFF) + "." +
                            ((ipAddress >> 24) & 0xFF);
                }
            }
        }
        Log.d(LOG_TAG, "ipaddress :" + ipaddr + ", result :" + StringUtil.patternMatch(ipaddr, pattern) + ", retry count: " + getIpRetryCount);

        // Retries while the address fails the pattern and less than 50000 ms have passed since
        // start; each retry sleeps 100 ms and recurses, so one lookup can add several hundred
        // stack frames.
        if(!StringUtil.patternMatch(ipaddr, pattern) && (now-start) < 50000) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // now is refreshed after the sleep, so the next check measures the time spent since
            // start.
            now = System.currentTimeMillis();
            getIpRetryCount++;
            return getIpAddress();
        }

        // After 50 s the last address is returned even if it does not match the pattern, possibly
        // an empty string.
        return ipaddr;
    }

    /**
     * VPN切断時に呼ばれるコールバック
     */
    private void disConnectCallback(SDK_ERROR_CODE errorCode, SDK_STATUS_CODE statusCode) {
        // Handles the SDK moving towards or into the disconnected state.
        Log.d(LOG_TAG, String.format("disConnectCallback errorCode: %s statusCode: %s", errorCode, statusCode));

        this.vpnConnectStatus = statusCode;
        switch (statusCode) {
            // Clears a pending disconnect flag, so the delayed reset posted by disConnectVPN has
            // nothing left to do.
            case DISCONNECTING:
                setDisConnectStatus(Status.NotYet);
                break;
            case DISCONNECTED:

                // Cleared on every DISCONNECTED, so the next CONNECTED runs the address lookup and
                // push again.
                MyStatus.getInstance().setVpnConnectedStatus(false);

                if (errorCode == SDK_ERROR_CODE.CONNECT_ERROR_NONE) {
                    Log.d(LOG_TAG, "VPN disConnect OK");

                    setDisConnectStatus(Status.Already);
                    setConnectStatus(Status.NotYet);

                    if(context instanceof  VPNManagerListener) {
                        ((VPNManagerListener) context).changedVpnConnect(false);
                    }

                } else {
                    // A disconnect that reports an error is treated like losing Wi-Fi: a
                    // disconnect request is sent and forced VPN is turned off.
                    setWiFiLostSetting();
                }

                break;
        }
    }

    /**
     * VPN接続要求
     */
    private boolean sendConnectRequest() {
        // Works through the policy checks in order; each branch ends in a probe call, which leads
        // to connectVPN on success, or in a disconnect, and returns true only when a probe was
        // sent.
        Log.d(LOG_TAG, String.format("VPN sendConnectRequest initStatus: %s connectStatus: %s disConnectStatus: %s",
                initStatus, connectStatus, disConnectStatus));

        MyStatus ms = MyStatus.getInstance();

        // ------------------------
        // 【VPN接続】通信可否のチェック
        if (!ms.isInternetConnected()) {
            // Without internet access nothing is sent, and a running VPN is left as it is.
            Log.d(LOG_TAG, "Is not connect internet");
            return false;
        }

        // ------------------------
        // ① 【VPN接続】VPNライセンス認証をチェックする
        if (!ms.isAcceptedVpn()) {
            // Without consent, any running VPN is asked to disconnect.
            Log.d(LOG_TAG, "VPN未承認");
            sendDisConnectRequest();
            return false;
        }

        // --------------------------
        // ② 【VPN接続】IP通信＞ネットワーク判定

        // 2-1.端末が接続しているネットワークがLTEの場合
        if (NetworkUtil.isMobileConneted()) {

            // 【VPN接続】LTE：VPNライセンス認証＞データ節約設定＞VPNプローブ成功

            if (ms.isSaveMobile()) {
                Log.d(LOG_TAG, "LTE-通信節約のためVPN接続要求");

                // On mobile data the VPN runs only with data saving on; the probe result decides
                // whether connectVPN runs.
                return callProveApi();
            } else {
                Log.d(LOG_TAG, "LTE-VPNの権限なしのためVPN切断要求");
                // Calls disConnectVPN directly; the mobile data-saving guard in
                // sendDisConnectRequest would not apply here anyway, since data saving is off.
                disConnectVPN();
                return false;
            }
        }

        // 2-2.端末が接続しているネットワークがWi-Fiの場合
        if (NetworkUtil.isWiFiConneted()) {

            // On Wi-Fi the general VPN permission is checked first; without it the VPN is asked to
            // disconnect.
            if (!ms.isUseVpn()) {
                Log.d(LOG_TAG, "Wi-Fi-VPNの権限なしのためVPN切断要求");
                sendDisConnectRequest();
                return false;
            }

            String nowSSID = WifiUtil.getNowSSID();
            Log.d(LOG_TAG, "getNowSSID: " + nowSSID);

            // This SSID, with role value "1" and a free account, takes the separate probe API;
            // every other SSID goes through the encryption setting and the SSID security type.
            if ("00000JAPAN".equals(nowSSID) && ms.getRoleSecureWiFi().equals("1") && AccountUtil.isFreeAccount()) {
                // 【VPN接続】Wi-Fi: 接続先SSID＝00000JAPAN＞無料ユーザー＞無料ユーザーでのVPNプローブ成功
                return call0000probeApi();
            } else {

                if (!ms.isEncryptWifi()) {
                    Log.d(LOG_TAG, "Wi-Fi-VPNの権限なしのためVPN切断要求");
                    sendDisConnectRequest();
                    return false;
                }

                // The security type comes from WifiUtil; an unknown type is settled by a Wi-Fi
                // scan whose result the receiver handles.
                switch (WifiUtil.getSSIDSecureType()) {
                    case SECURE_SSID:

                        // Forced VPN overrides the secure-network exemption.
                        if (ms.isForceVpn()) {
                            Log.d(LOG_TAG, "VPN強制接続のためVPN接続要求");
                            return callProveApi();
                        } else {

                            Log.d(LOG_TAG, "セキュアWi-Fiのため" +
                                    "VPN切断要求");
                            sendDisConnectRequest();
                        }
                        break;
                    // Open networks always go to the probe and then to connectVPN.
                    case NOT_SECURE_SSID:

                        Log.d(LOG_TAG, "NOT_SECURE_SSIDなのでVPN接続要求");
                        return callProveApi();

                    case UNKNOWN_SSID:
                        // 位置情報の権限が承認されているかチェック
                        if (checkGPSPermission()) {
                            // Scan results need the fine location permission; without it nothing
                            // is sent, and onRequestPermissionsResult retries once permission is
                            // granted.
                            PSAApp.getContext().registerReceiver(mScanResultsReceiver,
                                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

                            WifiManager wifiManager = ContextCompat.getSystemService(PSAApp.getContext(), WifiManager.class);
                            Log.d(LOG_TAG, "scan start");

                            // The receiver registered above unregisters itself after handling the
                            // first result broadcast.
                            wifiManager.startScan();

                        }
                        break;
                }
            }
        }

        // Also reached when the device is neither on mobile data nor on Wi-Fi, or after a secure
        // SSID without forced VPN.
        return false;
    }



    /**
     * VPN切断要求
     */
    private void sendDisConnectRequest() {

        MyStatus ms = MyStatus.getInstance();

        // LTE-通信節約
        if (NetworkUtil.isMobileConneted() && ms.isSaveMobile()) {
            // On mobile data with data saving enabled every disconnect request through this method
            // is refused, so the VPN stays up there.
            Log.d(LOG_TAG, "LTE-通信節約のためVPN切断要求拒否");
            return;
        }
        Log.d(LOG_TAG, String.format("VPN sendSuspendRequest initStatus: %s connectStatus: %s disConnectStatus: %s",
                initStatus, connectStatus, disConnectStatus));

        // All other cases go on to disConnectVPN, which picks its action from the SDK status.
        disConnectVPN();
    }

    // Wi-Fi セキュア判定直後のスキャン実行用受信
    private final BroadcastReceiver mScanResultsReceiver = new BroadcastReceiver() {
        // Runs once for each scan that sendConnectRequest starts for an unknown SSID, and records
        // the result so that SSID is classified from then on.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "scan received");


            WifiManager wifiManager = (WifiManager) PSAApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Empty or missing results only log; the receiver still unregisters below, so nothing
            // runs until the next scan.
            List<ScanResult> scanList = wifiManager.getScanResults();

            if (scanList == null || scanList.isEmpty()) {
                Log.d(LOG_TAG, "WiFiスキャン結果取得NG");
            } else {
                Log.d(LOG_TAG, "isSecureSSID networkList : " + scanList);

                // 現在接続中のWi-FiのSSID
                String currentSSID = WifiUtil.trimQuote(wifiManager.getConnectionInfo().getSSID());

                // The per-SSID security map is stored as JSON under MY_USED_SSID and rewritten in
                // full after each scan.
                SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

                Gson gson = new Gson();

                // 保存済みのSSIDごとのセキュア判定結果
                HashMap<String, WifiUtil.SecureSSIDType> resultMap =
                        gson.fromJson(preferenceManager.getString("MY_USED_SSID", "[]"), new TypeToken<HashMap<String, WifiUtil.SecureSSIDType>>() {
                        }.getType());

                // Only entries for the SSID currently connected are used; each matching BSSID
                // sends its own disconnect or probe request, and the last one decides the stored
                // type.
                for (ScanResult scanResult : scanList) {
                    // スキャン結果のBSSIDとSSID
                    String scanBSSID = scanResult.BSSID;
                    String scanSSID = WifiUtil.trimQuote(scanResult.SSID);

                    // Hidden or nameless entries are skipped before comparing names.
                    if (StringUtil.isBlank(scanBSSID) || StringUtil.isBlank(scanSSID)) {
                        continue;
                    }

                    // 現在接続中のSSIDとスキャン結果のSSIDが一致するものを探す
                    if (currentSSID == null || !currentSSID.equals(scanSSID)) {
                        continue;
                    }

                    // Any WPA entry, including WPA2 and WPA3, or SAE, counts as secure.
                    if (scanResult.capabilities.contains("WPA") || scanResult.capabilities.contains("RSN-SAE")) {
                        Log.d(LOG_TAG, "スキャン結果でセキュアSSIDだったためVPN切断要求 ssid " + scanSSID);
                        sendDisConnectRequest();
                        resultMap.put(currentSSID, WifiUtil.SecureSSIDType.SECURE_SSID);

                        Log.d(LOG_TAG, scanSSID + " isSecureSSID capabilities : " + scanResult.capabilities);

                    } else {
                        Log.d(LOG_TAG, String.format("currentSSIDがNULLまたはSSID不一致: %s SSID: %s", currentSSID, scanSSID));
                        // An open access point with the current SSID leads to a probe and then to
                        // connectVPN.
                        callProveApi();
                        resultMap.put(currentSSID, WifiUtil.SecureSSIDType.NOT_SECURE_SSID);

                    }
                }

                // Saved even when no scan entry matched the current SSID, in which case the loaded
                // map is written back unchanged.
                String json = gson.toJson(resultMap);
                Log.d(LOG_TAG, json);
                SharedPreferences.Editor preferenceEditor = preferenceManager.edit();
                preferenceEditor.putString("MY_USED_SSID", json);
                preferenceEditor.apply();

                // The listener gets the cached connection state, which may not yet reflect a
                // request sent just above.
                if(VPNManager.this.context instanceof  VPNManagerListener) {
                    ((VPNManagerListener) VPNManager.this.context).changedVpnConnect(isVpnConnected());
                }

            }

            // broadcast receiverの登録解除
            try {
                // Unregistering twice throws IllegalArgumentException, which is caught and logged.
                PSAApp.getContext().unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                Log.d(LOG_TAG, "unregister exception", e);
            }
        }
    };

    /**
     * コールバック処理の判定結果
     * errorCode: 失敗時のエラーコード
     * statusCode: VPN接続状態
     */
    VPNService.Callback callback = new VPNService.Callback() {
        // Entry point for every SDK status event; it routes each event by status code to one of
        // the three handlers.
        @Override
        public void callback(SDK_ERROR_CODE errorCode, SDK_STATUS_CODE statusCode) {
            Log.d(LOG_TAG, String.format("NV_VPNService.callback errorCode: %s statusCode: %s", errorCode, statusCode));

            // Locks the callback object itself, not the manager, so handlers here are not
            // serialized with loginVpn or logoutVpn.
            synchronized (this) {
                // Status codes outside these nine are ignored.
                switch (statusCode) {
                    case PREPARE:
                    case PREPARE_OK:
                    case PREPARED:
                    case PREPARE_CANCEL:
                    case REVOKED:
                        prepareCallback(errorCode, statusCode);
                        break;
                    case CONNECTING:
                    case CONNECTED:
                        connectCallback(errorCode, statusCode);
                        break;
                    case DISCONNECTING:
                    case DISCONNECTED:
                        disConnectCallback(errorCode, statusCode);
                        break;
                }
            }
        }
    };

    /**
     * requestCodeをキーに判定させて、処理を出し分ける
     *
     * @param requestCode  requestPermissionsの第一引数
     * @param permissions  requestPermissionsの第二引数
     * @param grantResults requestPermissionsの第三引数
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        synchronized (this) {

            // Only request code 1 is handled; other codes do nothing.
            switch (requestCode) {

                // パーミッションリクエストのrequestCodeと一致させる
                case 1:

                    for (int i = 0; i < permissions.length; i++) {

                        String permission = permissions[i];
                        // Assumes grantResults holds one entry for each permission, in the same
                        // order.
                        int grantResult = grantResults[i];

                        switch (permission) {

                            // 位置情報
                            case Manifest.permission.ACCESS_FINE_LOCATION:
                                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                    Log.d(LOG_TAG, "Location Permission Granted");
                                    Log.d(LOG_TAG, "位置情報権限が承認されたのでVPN接続要求");
                                    // Granting fine location repeats the connect check, so a scan
                                    // that was skipped for an unknown SSID can now run.
                                    getInstance().loginVpn();
                                }
                                break;
                        }
                    }
                    break;
            }

        }
    }

    /**
     * VPN接続要求を行う
     */
    public void loginVpn() {
        // The public wrappers below lock the singleton, so connect, disconnect and teardown
        // requests from callers run one at a time.
        synchronized (this) {
            sendConnectRequest();
        }
    }


    /**
     * VPN切断要求を行う
     */
    public void logoutVpn() {
        synchronized (this) {
            sendDisConnectRequest();
        }
    }

    /**
     * VPNの切断処理
     */
    public void finishVpn() {
        synchronized (this) {
            finish();
        }
    }

    /**
     * 位置情報許諾をしているかを返却する
     *
     * @return 位置情報許諾済み判定結果
     */
    private boolean checkGPSPermission() {
        // Checks only the fine location permission, which the scan path in sendConnectRequest
        // needs.
        if (ActivityCompat.checkSelfPermission(PSAApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_TAG, "位置情報権限なし");
            return false;
        }
        return true;
    }

    /**
     * Sends the current data-saving and Wi-Fi encryption settings to the server, then re-runs the
     * connect check once the server responds.
     */
    private void callSettingApi() {
        boolean isDataSave = MyStatus.getInstance().isSaveMobile(); // LTEの通信節約
        boolean isEncryption = MyStatus.getInstance().isEncryptWifi(); // Wi-Fi設定 value

        try {
            // Both values are read once, before the call, and the callbacks log those same values.
            ApiAccessorImpl.getInstance().callPostSetting(new SettingDto(isDataSave, isEncryption),
                    new MainThreadCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            String responseCode = JsonUtil.getString(jsonObject, "response_code");
                            // A code other than "200" is only logged as a warning; loginVpn still
                            // runs after any response.
                            if ("200".equals(responseCode)) {
                                Log.d("VPNManager->callSettingApi()", String.format("SETTING[TMS] = [%s]", isDataSave));
                                Log.d("VPNManager->callSettingApi()", String.format("SETTING[VPN] = [%s]", isEncryption));
                            } else {
                                Log.w("VPNManager->callSettingApi()", String.format(
                                        "API RESPONSE = [%s]", responseCode));
                            }

                            // VPN接続要求
                            instance.loginVpn();
                        }

                        @Override
                        public void onFail(Exception ex) {
                            Log.e("VPNManager->callSettingApi()", "FAIL", ex);
                        }
                    });

        } catch (Exception e) {
            Log.e("VPNManager->callSettingApi()", "JSON", e);
        }
    }


    /**
     * getter/setter
     */
    public synchronized void setInitStatus(Status status) {
        // These accessors lock the manager, as the public request methods do, so flag changes from
        // a callback thread wait for a running request.
        initStatus = status;
    }

    public synchronized Status getInitStatus() {
        return initStatus;
    }

    public synchronized void setConnectStatus(Status status) {
        connectStatus = status;
    }

    public synchronized void setDisConnectStatus(Status status) {
        disConnectStatus = status;
    }

    /**
     * Lets the delayed posts work from threads without a looper by using the main looper instead.
     */
    private Looper getLooper() {
        // On a thread that never prepared a looper, myLooper returns null.
        Looper looper = Looper.myLooper(); // BGではnullになることがある
        return looper != null ? looper : Looper.getMainLooper();
    }

    /**
     * Implemented by the context that is passed in; every notification here is skipped when that
     * context does not implement it.
     */
    public interface VPNManagerListener {
        void closeVpnDialog(boolean isApproved);
        void closeVpnDisagreeDialog();

        // VPN接続状態の変化
        void changedVpnConnect(boolean b);

        // 強制VPN状態の変化
        void changeVpnMyStatus(boolean forceVpn);
    }

    /**
     * VPN接続状態
     *
     * @return VPN接続ならtrue
     */
    public boolean isVpnConnected() {
        // Reflects the last cached SDK status and queries nothing; a status that has not been
        // refreshed yet can be out of date.
        return vpnConnectStatus == SDK_STATUS_CODE.CONNECTED;
    }

    /**
     * VPN接続状態
     *
     * @return VPN接続中ならtrue
     */
    public boolean isVpnConnectingOrConnected() {
        // 【VPN判断】VPN接続中であるか否かの判定処理
        return vpnConnectStatus == SDK_STATUS_CODE.CONNECTED || vpnConnectStatus == SDK_STATUS_CODE.CONNECTING;
    }

    /**
     * Wi-Fi LOST時の設定状態を整える
     *
     * VPNを切断し、強制VPNを解除する
     */
    public void setWiFiLostSetting() {
        // Both branches send the same disconnect request; forced VPN is also switched off and
        // reported to the listener.
        if(MyStatus.getInstance().isForceVpn()) {
            // 強制VPNのときは VPNを無効にして強制VPNを解除
            logoutVpn();
            // Turned off after the disconnect request, so that request still sees forced VPN as
            // set.
            MyStatus.getInstance().setForceVpn(false);

            // VPN状態の表示を変える
            if(context instanceof VPNManagerListener) {
                ((VPNManagerListener) context).changeVpnMyStatus(MyStatus.getInstance().isForceVpn());
            }

        } else {
            // VPNを無効に
            logoutVpn();
        }

    }

    // VPNパラメータ追加対応
    private String vpnUserName = ""; // VPNユーザー名
    /**
     * VPN用ユーザー名の生成
     */
    public void createVPNUserName() {
        // 端末IDの取得
        String deviceId = AccountUtil.getDeviceId();
        // 取得済み端末番号の取得
        String deviceNo = pref.getString("DEVICE_NO", "");
        // deviceIdが取得できていない場合
        if(deviceId.isEmpty()) {
            // Needs a device ID; without a stored device number the number is fetched from the
            // server first and the name is built when that reply arrives, so the name may still be
            // empty when a connect starts.
            Log.e(LOG_TAG, "Preference: deviceId not found.");
            return;
        }
        // 端末IDに紐づく端末番号が存在しない場合
        if(deviceNo.isEmpty()) {
            // 端末情報取得APIにアクセスしSharedPreferenceに保存
            callGetDeviceInfoApi();
            return;
        }
        // 端末IDに紐づく端末番号が存在する場合 user_nameを生成
        createUserName(deviceNo);
    }

    /**
     * Inserts the device number after the first "@" of the stored user name: "abc@xyz" with number
     * "12" gives "abc@12@xyz", and "a@b@c" gives "a@12@b@c"; with no "@" the composite name is
     * left unchanged.
     */
    private void createUserName(String deviceNo) {
        // ログインユーザー名の取得
        String userName = pref.getString("WIFI_USERNAME", "");
        // "@"を区切り文字として文字列を分割する
        String[] parts = userName.split("@", 2);
        if(parts.length >= 2) {
            // "ログインID＋@+端末番号＋@＋ライセンス"の形で生成される。
            vpnUserName = parts[0] + "@" + deviceNo + "@" + parts[1];
        }
    }

    /**
     * Looks up this device in the server's device list, stores its number under DEVICE_NO and then
     * builds the user name; it returns true before any reply arrives.
     */
    private boolean callGetDeviceInfoApi() {
        ApiAccessorImpl.getInstance().callGetDeviceInfoApi(
                new MainThreadCallback() {

                    public void onSuccess(JSONObject jsonObj) {

                        // The response is parsed whatever its contents; only an entry whose device
                        // ID equals this device's counts.
                        DeviceInfoListVo deviceInfoList = new DeviceInfoListVo(jsonObj);

                        // 端末IDリストを取得し、一致する端末IDを取得
                        String deviceId = AccountUtil.getDeviceId();

                        for(DeviceInfoListVo.DeviceInfoVo deviceInfo : deviceInfoList.getDeviceInfoList()) {
                            // The first matching entry wins, and its id field is stored as the
                            // device number.
                            if (deviceInfo.getDeviceId().equals(deviceId)) {

                                // 端末番号をSharedPreferenceに保存
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("DEVICE_NO", deviceInfo.getId());
                                editor.apply();
                                break;
                            }
                        }

                        // Read back from preferences, so a number stored by an earlier run also
                        // counts when no entry matched this time.
                        String deviceNo = pref.getString("DEVICE_NO", "");
                        // 端末登録されていないデバイスの場合
                        if(deviceNo.isEmpty()) {
                            // 想定外動作なのでログを出力
                            Log.e(LOG_TAG, "deviceInfo not regist. " + deviceId);
                            return;
                        }

                        // user_nameの生成を行う
                        createUserName(deviceNo);
                    }

                    public void onFail(Exception ex) {
                        // 取得に失敗しても本処理では何もしない
                        Log.e("VPNManager->callGetDeviceInfoApi()", "FAIL", ex);
                    }
                });

        // Always true; the outcome is only visible through DEVICE_NO and the composite user name.
        return true;
    }

    /**
     * Probe for the special free-account SSID case; on success the VPN is connected, on failure
     * only an error is logged.
     */
    private boolean call0000probeApi() {

        // ソケットPING（プローブ）を実施
        ApiAccessorImpl.getInstance()
                .call0000probeApi(AccountUtil.getDeviceId(), new MainThreadCallback() {

                    // connectVPN checks the SDK status again, so a VPN already connected is not
                    // connected a second time.
                    public void onSuccess(JSONObject jsonObj) {
                        // VPN接続
                        connectVPN();
                    }

                    public void onFail(Exception ex) {
                        // 失敗時
                        Log.e("VPNManager->call0000probeApi()", "FAIL", ex);
                    }
                });

        // Always true, so sendConnectRequest reports success as soon as the probe is sent.
        return true;
    }

    /**
     * Tells the server the current transport, "cell" or "wifi", before connecting; only a
     * successful probe leads to connectVPN.
     */
    private boolean callProveApi() {

        String connectionType;

        // Mobile data takes precedence when both checks would pass.
        if(NetworkUtil.isMobileConneted()) {
            connectionType = "cell";
        } else {
            connectionType = "wifi";
        }

        ApiAccessorImpl.getInstance().callProbeApi(AccountUtil.getDeviceId(),
                connectionType, new MainThreadCallback() {

                    public void onSuccess(JSONObject jsonObj) {
                        // VPN接続
                        connectVPN();
                    }

                    public void onFail(Exception ex) {
                        // 失敗時
                        Log.e("VPNManager->callProveApi()", "FAIL", ex);
                    }
                });

        // Always true, whatever the probe result.
        return true;
    }

}
