/*
 * Runs a sticky, foreground background service that keeps per-user Wi-Fi work going while an
 * account user ID exists. Each start command re-registers two ConnectivityManager callbacks, one
 * for Wi-Fi and one for VPN, plus a daemon Timer and a Handler loop. The Timer adds traffic byte
 * counts and may trigger Wi-Fi scans every 30 seconds; the Handler loop may reload the Wi-Fi
 * profile every 3 minutes. The Wi-Fi callback runs captive-portal login (WISPr or Web API) when a
 * network becomes available, then does post-validation work once Internet is reachable. The VPN
 * callback hands the VPN's first link address to the TMS manager after the VPN validates.
 */
package jp.ne.wi2.psa.background.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.adapter.bean.NotificationBean;
import jp.ne.wi2.psa.background.model.UnstableNetworkInfoBean;
import jp.ne.wi2.psa.background.receiver.BootBroadcastReceiver;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.log.WiFiLog;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.NetworkUtil;
import jp.ne.wi2.psa.common.util.NotificationUtil;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.login.web.WebAPILoginClient;
import jp.ne.wi2.psa.service.logic.login.wi2.WISPrLoginClient;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.service.logic.vo.api.UpdateVo;
import jp.ne.wi2.psa.service.logic.wifi.RssiInspection;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkSuggestionManager;
import jp.ne.wi2.psa.service.vpn.TMSManager;
import jp.ne.wi2.psa.service.vpn.VPNManager;

import org.json.JSONObject;

/**
 * The service is also the Runnable for its own profile-reload loop, so one Handler posting this
 * object drives the 3-minute cycle and removeCallbacks(this) stops it.
 */
public class TotalTrafficService extends Service implements Runnable{

    private final static String LOG_TAG = TotalTrafficService.class.getSimpleName();

    private static final Integer TOTAL_TRAFFIC_SCAN_SCHEDULE_TIME = 30000; // wifiスキャン実行間隔（ミリ秒）
    private static final Integer TOTAL_TRAFFIC_SCHEDULE_TIME = 180000; // WiFi設定プロファイル取得実行間隔（ミリ秒）

    /**
     * Cancelled and replaced on every start command, so at most one scan timer is live per service
     * instance.
     */
    private Timer mTimer = null;
    /**
     * Created when the service object is constructed, which Android does on the main thread, so
     * work posted here runs on the main looper; onDestroy sets it to null after removing the
     * reload loop.
     */
    private Handler mHandler = new Handler();
    private ReceiverRegistService receiverRegistService;
    /**
     * Both callback fields hold the currently registered instances, so a later start command or
     * onDestroy can unregister exactly those objects.
     */
    private WiFiCallback mWiFiCallback = null;
    private VPNCallback mVPNCallback = null;

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "onCreate");
    }

    /**
     * Removes a notification channel only on API 26+ and only when it exists; on older versions
     * channels do not exist and the call does nothing.
     */
    private static void deleteChannel(NotificationManager notificationManager, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(channelId) != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }

    /**
     * Every start command rebuilds the whole service state, so a repeated start leaves one set of
     * callbacks, one timer and one reload loop. With no account user ID it stops itself; the
     * START_STICKY result is returned in both branches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, String.format("onStartCommand flags:%s startId:%s", flags, startId));
        // Shared flag read elsewhere to know the service is running; onDestroy sets it back to
        // false.
        BootBroadcastReceiver.startTotalTrafficService = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Two older channels are deleted before startForeground, which posts the notification
            // built by NotificationUtil; API 26+ requires a foreground notification for a started
            // background service.
            deleteChannel(notificationManager, getString(R.string.foreground_channel_id));
            deleteChannel(notificationManager, getString(R.string.wicert_localpush_channel_id));
            startForeground(R.integer.local_push_foreground, NotificationUtil.getNotification(this));
        }

        // Receiver registration goes through this singleton, which both unregisters (on stop) and
        // registers (on start) the broadcast receivers.
        receiverRegistService = ReceiverRegistService.getInstance();
        // ユーザIDが取得できない場合、サービスを停止する
        if (MyStatus.getInstance().getAccountUserId().isEmpty() ) {
            // Before stopping, receivers are unregistered and the foreground notification removed;
            // the Boolean overload is used on versions without the flag constant.
            Log.i(LOG_TAG, "intent : サービス停止");
            receiverRegistService.unregisterReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            stopSelf();
        } else {
            // サービス起動
            Log.d(LOG_TAG, "intent : サービス起動");
            // Earlier callbacks are unregistered first because registerNetworkCallback with the
            // same object twice is rejected, and a fresh instance also resets the per-callback
            // state such as isValidated and startTime.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
            if (mWiFiCallback != null) {
                connectivityManager.unregisterNetworkCallback(mWiFiCallback);
            }
            if (mVPNCallback != null) {
                connectivityManager.unregisterNetworkCallback(mVPNCallback);
            }
            mWiFiCallback = new WiFiCallback();
            // Callbacks are registered on every start command; a repeated start first unregisters
            // the earlier ones, so onDestroy unregisters the only remaining callbacks.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), mWiFiCallback);
            mVPNCallback = new VPNCallback();
            // Network requests carry NET_CAPABILITY_NOT_VPN by default, so it has to be removed
            // for a VPN-transport request to match any VPN network.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_VPN).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), mVPNCallback);

            Log.d(LOG_TAG, "intent : Receiver登録");
            receiverRegistService.registerReceiver();

            ReproHelper.shared().trackServiceStart(TotalTrafficService.this, startId);

            // タイマー設定 WIFIスキャン定期実行
            if (mTimer != null) {
                // Cancels the previous timer so repeated start commands do not stack scan tasks.
                mTimer.cancel();
            }
            // The true argument makes the timer thread a daemon, so it never keeps the process
            // alive on its own.
            mTimer = new Timer(true);
            // First run after 1000 ms, then every TOTAL_TRAFFIC_SCAN_SCHEDULE_TIME (30000 ms) with
            // fixed delay; the body only posts work to mHandler so the Wi-Fi and traffic calls run
            // on the main thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The try/catch around post only covers posting; exceptions thrown inside
                        // the posted lambda are not caught here.
                        mHandler.post(() -> {
                            Log.d(LOG_TAG, "addRxTxBytes");
                            // 通信量計測
                            WifiUtil.addRxTxBytes();

                            // サプリカントメーカーの場合はWiFiの定期スキャンを走らせない
                            if (DeviceUtil.isIgnoringSuggestionManufacturer()) {
                                // Traffic is still counted for these manufacturers; only the scan
                                // below is skipped.
                                return;
                            }
                            // WiFi設定あり or プロファイル取得している場合
                            if (FringeSettings.useFringeSettings() || WiFiLog.getInstance().useWiFiScan()) {
                                // WiFiスキャン
                                Context context = TotalTrafficService.this.getApplicationContext();
                                // A scan is requested only when reference Wi-Fi settings are in
                                // use or the Wi-Fi log wants scans, and only while Wi-Fi is
                                // enabled.
                                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                // wifi OFFなら何もしない
                                if (!wifiManager.isWifiEnabled()) {
                                    return;
                                }
                                // startScan only requests a scan; the Boolean reports whether the
                                // request was accepted, and results arrive by broadcast, not here.
                                boolean scanResult = wifiManager.startScan();
                                Log.d(LOG_TAG, "WiFiスキャン実行: " + scanResult);
                            }
                        });
                    } catch (Exception e) {
                        // A failed post is only logged; the timer keeps running and tries again at
                        // the next 30-second tick.
                        Log.d(LOG_TAG, "handler post error. " + e.getMessage());
                    }
                }
            }, 1000, TOTAL_TRAFFIC_SCAN_SCHEDULE_TIME);

            // タイマー設定 WIFI CONFIG登録
            mHandler.removeCallbacks(this);
            // removeCallbacks(this) on the previous line ensures a repeated start command keeps a
            // single reload chain instead of adding a second one; this post runs run() right away.
            mHandler.post(this);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here, so a null redelivery intent is harmless.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        // Teardown mirrors onStartCommand: flag cleared, timer cancelled, reload loop removed, and
        // both network callbacks unregistered.
        BootBroadcastReceiver.startTotalTrafficService = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(this);
            // mHandler is set to null after its callbacks are removed, so a posted run() must not
            // fire after this point.
            mHandler = null;
        }
        // Callbacks are unregistered only if a start command registered them, which is why each
        // field is checked and then cleared.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        if (mWiFiCallback != null) {
            connectivityManager.unregisterNetworkCallback(mWiFiCallback);
            mWiFiCallback = null;
        }
        if (mVPNCallback != null) {
            connectivityManager.unregisterNetworkCallback(mVPNCallback);
            mVPNCallback = null;
        }
    }

    /**
     * Start-only service; returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind");
        return null;
    }

    /**
     * WiFi設定プロファイル取得タイマータスク
     */
    @Override
    public void run() {
        // The profile is parsed asynchronously only when reference Wi-Fi settings are off, the
        // manufacturer is not excluded, Wi-Fi is enabled, a stored WIFI_USERNAME is non-empty, and
        // MyStatus reports that a profile file should be parsed. The conditions short-circuit, so
        // parseProfileFile is called last.
        Log.d(LOG_TAG, "WIFI-CONFIG-REGISTER");

        // 参考WiFi設定もしくはサプリカンメーカーの場合はWiFi設定プロファイル取得しない
        if (!FringeSettings.useFringeSettings() && !DeviceUtil.isIgnoringSuggestionManufacturer()
                && ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled() // wifi ON
                && !"".equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("WIFI_USERNAME", ""))
                && MyStatus.getInstance().parseProfileFile()) {
            ProfileParser.parseProfileAsync(false);
        }
        // Rescheduled whether or not parsing happened, so the loop runs every
        // TOTAL_TRAFFIC_SCHEDULE_TIME (180000 ms, 3 minutes) until onDestroy removes it.
        mHandler.postDelayed(this,TOTAL_TRAFFIC_SCHEDULE_TIME);
    }

    /**
     * Returns the result of WifiUtil.isAvailableSSID for the SSID and the stored ACCOUNT_STATUS
     * string, with an empty string when no status has been saved.
     */
    private boolean isCanLogin(String ssid, SharedPreferences sharedPref) {
        String accountStatusStr = sharedPref.getString("ACCOUNT_STATUS", "");
        if (!WifiUtil.isAvailableSSID(ssid, accountStatusStr)) {
            return  false;
        }
        return true;
    }

    /**
     * Maps a WifiManager network-suggestion status code to its constant name for logging; any
     * unknown code gives an empty string.
     */
    private static String suggestionsResult(int status) {
        switch (status) {
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS:
                return "STATUS_NETWORK_SUGGESTIONS_SUCCESS";
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL:
                return "STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL";
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED:
                return "STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED";
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE:
                return "STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE";
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP:
                return "STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP";
            case WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID:
                return "STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID";
            default:
                // 未定義のステータス
                return "";
        }
    }

    /**
     * WiFi接続コールバッククラス
     */
    private class WiFiCallback extends ConnectivityManager.NetworkCallback {

        /**
         * State below belongs to this one callback instance and is shared by all Wi-Fi networks it
         * reports, not kept per network.
         */
        private final String LOG_TAG = WiFiCallback.class.getSimpleName();
        /**
         * Last network from onAvailable; the login tasks report connectivity for this network
         * after a successful login.
         */
        private Network mNetwork;
        /**
         * Set in onAvailable; sendAuthEndTrack reports elapsed milliseconds since this time as the
         * authentication duration.
         */
        private long startTime;
        /**
         * Future of the last WISPr login task, kept so a new WISPr login can cancel a previous one
         * still pending.
         */
        private Future taskFuture = null;
        /**
         * Makes post-validation work in onCapabilitiesChanged run once per onAvailable, since
         * capability changes can be reported many times.
         */
        private boolean isValidated = false;

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // startTime and isValidated are reset before the logged-in check, so timing and the
            // once-only flag restart on every new network even when no login runs.
            startTime = System.currentTimeMillis();
            isValidated = false;
            try {
                mNetwork = network;
                // 未ログイン状態なら処理しない
                if (MyStatus.getInstance().isNotLoggedIn()) {
                    // Login handling runs synchronously inside the callback; doProcess can block
                    // up to 15 seconds waiting on the login executor.
                    return;
                }

                Log.i(LOG_TAG, "onAvailable: " + network);
                doProcess(getApplicationContext(), network);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onAvailable タスクの実行で例外が発生しました。", e);
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            Log.i(LOG_TAG, "onCapabilitiesChanged: " + networkCapabilities.toString() + ", network: " + network.toString());
            WifiInfo wifiInfo = null;
            try {
                // 未ログイン状態もしくは認証済みなら処理しない
                if (MyStatus.getInstance().isNotLoggedIn() || isValidated) return;
                // Nothing happens until the system marks the network validated; the isValidated
                // check just above stops repeat runs for the same connection.
                if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;

                // The SSID is unquoted before classification, and a missing connection info gives
                // a null SSID that the WifiUtil checks receive as is.
                WifiManager wifiManager = WifiUtil.getWifiManager(getApplicationContext());
                wifiInfo = WifiUtil.getConnectionInfo(wifiManager);
                String ssid = wifiInfo == null ? null : WifiUtil.trimQuote(wifiInfo.getSSID());
                // EAP and Passpoint networks need no portal login, so the spot push and the
                // connect-end log are sent here on validation; the empty result string and the
                // true isConnect flag select connectEndLog.
                if (WifiUtil.isEap(ssid) || WifiUtil.isPasspoint(ssid)) {
                    NotificationUtil.sendLocalPush(ssid, null, R.integer.local_push_spot);
                    sendAuthEndTrack("", null, true);
                }
                // Validation alone is not enough; the steps below run only if NetworkUtil confirms
                // Internet access over this network, and only then is isValidated set, so an
                // unreachable network is checked again on the next capability change.
                if (NetworkUtil.isInternetReachable(network, wifiInfo)) {
                    // Order matters: the flag is set first, so an exception in the VPN, RSSI,
                    // account or settings calls below does not cause them to be retried for this
                    // connection.
                    isValidated = true;
                    VPNManager.getInstance().loginVpn(); // VPNログイン処理
                    RssiInspection.startRssiInspection(); //Rssi測定開始
                    callGetAccountInfoApi(network);
                    FringeSettings.callFringeSettingsApi(false); //　参考WiFi設定のログイン実行
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCapabilitiesChanged タスクの実行で例外が発生しました。", e);
                if (wifiInfo != null) {
                    WiFiLog.getInstance().connectEndCheckLog(wifiInfo, "ERROR", e.getMessage());
                }
            }
        }

        /**
         * Logs the end of authentication with its duration. isConnect true writes a connect-end
         * log; otherwise the SSID chooses the WISPr or Web API end log, and SSIDs matching neither
         * produce no log.
         */
        public void sendAuthEndTrack(String result, String message, boolean isConnect) {
            WifiManager wifiManager = WifiUtil.getWifiManager(getApplicationContext());
            WifiInfo wifiInfo = WifiUtil.getConnectionInfo(wifiManager);
            String ssid = wifiInfo != null ? WifiUtil.trimQuote(wifiInfo.getSSID()) : null;
            // Without a current SSID, nothing is logged.
            if (ssid == null) return;

            // Example: onAvailable at 1000 ms and this call at 3500 ms gives authedTime 2500.
            long authedTime = System.currentTimeMillis() - startTime;
            if (isConnect) {
                WiFiLog.getInstance().connectEndLog(wifiInfo, result, message, authedTime);
            } else if (WifiUtil.isWifiAuthWISPr(ssid)) {
                WiFiLog.getInstance().wisprEndLog(wifiInfo, result, message, authedTime);
            } else if (WifiUtil.isWifiAuthWebApi(ssid)) {
                WiFiLog.getInstance().wicertEndLog(wifiInfo, result, message, authedTime);
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Log.i(LOG_TAG, "onLinkPropertiesChanged: , network: " + network);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            Log.i(LOG_TAG, "onLosing: , network: " + network.toString() + "maxMsToLive: " + maxMsToLive);
            // The disconnect log, unbinding and RSSI stop happen only when logged in; the log uses
            // the connection info still present while the link is being lost.
            try {
                // ログイン状態ならWiFi接続断ログを生成
                if (!MyStatus.getInstance().isNotLoggedIn()) {
                    Context context = PSAApp.getContext();
                    WifiManager wifiManager = WifiUtil.getWifiManager(context);
                    WiFiLog.getInstance().wifiDisconnecting(wifiManager.getConnectionInfo());
                    // WIFIのバインド解除
                    unBindToNetwork();
                    // RSSI測定停止
                    RssiInspection.stopRssiInspection();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "onLosing タスクの実行で例外が発生しました。", e);
            }
        }

        /**
         * Unlike onLosing, these steps run whether or not the user is logged in.
         */
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.i(LOG_TAG, "onLost: , network: " + network.toString());
            WiFiLog.getInstance().wifiDisconnected();
            VPNManager.getInstance().setWiFiLostSetting();
            RssiInspection.stopRssiInspection();
            // Clears the current network suggestion on API 30+, the level where this suggestion
            // manager is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WifiNetworkSuggestionManager.getInstance().setSuggestion(null);
            }
        }

        /**
         * Blocked-status changes are only logged.
         */
        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
            super.onBlockedStatusChanged(network, blocked);
            Log.i(LOG_TAG, "onBlockedStatusChanged: , network: " + network + " blocked: " + blocked);
        }

        /**
         * WIFIのバインド実行
         * @param network
         */
        private void bindToNetwork(Network network) {
            // Android M(API23)以上で利用可能なAPI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The process binding is cleared before the new network is bound, so the process's
                // sockets and lookups go over this Wi-Fi network during portal login even when
                // Wi-Fi is not the default network. Below API 23 the older static call does the
                // same.
                Log.d(LOG_TAG, "bindProcessToNetwork");
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.bindProcessToNetwork(network);
            } else {
                Log.d(LOG_TAG, "setProcessDefaultNetwork");
                ConnectivityManager.setProcessDefaultNetwork(null);
                ConnectivityManager.setProcessDefaultNetwork(network);
            }
        }

        /**
         * WIFIのバインド解除
         */
        private void unBindToNetwork() {
            // Android M(API23)以上で利用可能なAPI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Passing null returns the process to the system's default network; authProcess
                // calls this right after each login so later traffic is no longer pinned to Wi-Fi.
                Log.d(LOG_TAG, "unBindToNetwork => bindProcessToNetwork");
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.bindProcessToNetwork(null);
            } else {
                Log.d(LOG_TAG, "unBindToNetwork => setProcessDefaultNetwork");
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }

        /**
         * WISPr認証
         *
         * @param ssid SSID
         */
        private void execWisprLogin(Context context, String ssid) {
            // 対象外のＳＳＩＤ
            if (!WifiUtil.isWi2Wifi(ssid)) {
                // Only SSIDs that WifiUtil.isWi2Wifi accepts go through WISPr login.
                Log.d(LOG_TAG, "WISPr認証対象外SSID " + ssid);
                return;
            }
            // A previous WISPr task is cancelled with interruption before a new one is started.
            if (taskFuture != null) {
                Log.d(LOG_TAG, String.format("taskFuture ssid:%s isDone:%s isCancelled:%s", ssid, taskFuture.isDone(), taskFuture.isCancelled()));
                taskFuture.cancel(true);
            }
            // The BSSID is read before the task starts; a null BSSID only skips marking the
            // network unstable after a failure.
            String bssid = WifiUtil.getWifiManager(context).getConnectionInfo().getBSSID();
            Log.i(LOG_TAG, String.format("execWisprLogin start : %s %s", ssid,bssid));
            // A new pool is created per call and shut down below, so each login has its own worker
            // thread and the caller can wait for just this task.
            ExecutorService executorService = Executors.newCachedThreadPool();
            taskFuture = executorService.submit(() -> {
                try {
                    WISPrLoginClient client = new WISPrLoginClient(context, ssid);
                    boolean success = false;
                    boolean isAuthed = false;
                    String code = null;
                    // Tries up to wifi_auth_try_count times and stops at the first success.
                    // Example: with a count of 3, attempts use i = 0, 1 and 2, and an NG end log
                    // is sent only when i + 1 == 3, so earlier failures are silent.
                    for (int i = 0; i < ResourceUtil.getInteger(R.integer.wifi_auth_try_count); i++) {
                        Log.d(LOG_TAG, "retryCount:" + i);
                        try {
                            HashMap<String, Object> loginResult = client.login(i);
                            // Missing keys in the login result map default to false for result and
                            // isAuthenticated and null for code; code is stored as an int and
                            // turned into a string.
                            success = loginResult.get("result") != null ? (Boolean)loginResult.get("result") : false;
                            code = loginResult.get("code") != null ? Integer.toString((int)loginResult.get("code")) : null;
                            isAuthed = loginResult.get("isAuthenticated") != null ? (Boolean)loginResult.get("isAuthenticated") : false;
                            // A success is logged as already authenticated when isAuthenticated is
                            // true, otherwise as OK with the response code.
                            if (success) {
                                // 認証済
                                if (isAuthed) {
                                    sendAuthEndTrack("認証済", null, false);
                                } else {
                                    sendAuthEndTrack("OK", code, false);
                                }
                                // 接続性が良好であることを通知
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                    // Reports good connectivity for the network saved in
                                    // onAvailable, so the system can re-evaluate it after the
                                    // portal login.
                                    connectivityManager.reportNetworkConnectivity(mNetwork, true);
                                }
                                Log.i(LOG_TAG, "execWisprLogin OK");
                                // The connected SSID is recorded only after a successful WISPr
                                // login; the Web API path records it before trying.
                                MyStatus.getInstance().setConnedSsid(ssid);
                                break;
                            } else {
                                Log.i(LOG_TAG, "execWisprLogin NG " + i);
                                if (i + 1 == ResourceUtil.getInteger(R.integer.wifi_auth_try_count)) {
                                    // On the last failed attempt, the response code is preferred
                                    // as the message and the result message is used only when
                                    // there is no code.
                                    String message = loginResult.get("message") != null ? (String)loginResult.get("message") : null;
                                    message = code != null ? code : message;
                                    sendAuthEndTrack("NG", message, false); // 終了時NG送信
                                }
                            }

                        } catch (Exception e) {
                            // An exception counts as a failed attempt and the loop continues; only
                            // the last attempt sends NG with the exception message.
                            success = false;
                            Log.w(LOG_TAG, "execWisprLogin", e);
                            if (i + 1 == ResourceUtil.getInteger(R.integer.wifi_auth_try_count)) {
                                sendAuthEndTrack("NG", e.getMessage(), false); // 終了時NG送信
                            }
                        }
                    }
                    // 不安定ネットワークに設定
                    if (!success) {
                        // After every attempt fails, the network is marked unstable with the SSID,
                        // the BSSID minus its last three characters, and the current time.
                        // Example: aa:bb:cc:dd:ee:ff becomes aa:bb:cc:dd:ee.
                        if (bssid != null) UnstableNetworkInfoBean.getInstance().addNetworkInfo(ssid, bssid.substring(0, bssid.length() - 3), new Date());
                        Log.d(LOG_TAG, "不安定なネットワーク情報を保持" + UnstableNetworkInfoBean.getInstance().toString());
                    } else {
                        // On success, the spot push is sent and a second end log is written with
                        // isConnect true, so a successful login produces both the WISPr end log
                        // and the connect-end log.
                        NotificationUtil.sendLocalPush(ssid, null, R.integer.local_push_spot);
                        if (isAuthed) {
                            sendAuthEndTrack("認証済", null, true);
                        } else {
                            sendAuthEndTrack("OK", code, true);
                        }
                    }

                } catch (Exception e) {
                    // Catches failures outside the attempt loop, such as constructing
                    // WISPrLoginClient, and sends an NG end log.
                    Log.e(LOG_TAG, e.getMessage(), e);
                    sendAuthEndTrack("NG", e.getMessage(), false); // 終了時NG送信
                }
            });

            try {
                // shutdown accepts no new tasks; awaitTermination then blocks the callback for up
                // to 15 seconds, and shutdownNow interrupts the login thread if it is still
                // running.
                executorService.shutdown();
                if (!executorService.awaitTermination(15, TimeUnit.SECONDS)) {
                    Log.d(LOG_TAG,"loginWisprTask タイムアウトしたためスレッドシャットダウン");
                    executorService.shutdownNow();
                }
                // The future is cancelled in every case; a task that already finished is not
                // affected.
                taskFuture.cancel(true);
                Log.i(LOG_TAG, "execWisprLogin TaskEnd");
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                taskFuture.cancel(true);
                e.printStackTrace();
                Log.e(LOG_TAG,"loginWisprTask", e);
            }
        }

        /**
         * WebAPI認証
         *
         * @param ssid SSID
         */
        private void execWebApiLogin(Context context, String ssid) {
            // Unlike WISPr, this path runs for every SSID that authProcess classifies as Web API,
            // with no isCanLogin check, and records the SSID as connected before the login result
            // is known.
            String bssid = WifiUtil.getWifiManager(context).getConnectionInfo().getBSSID();
            Log.d(LOG_TAG, String.format("execWebAPILogin start : %s %s", ssid,bssid));
            MyStatus.getInstance().setConnedSsid(ssid);

            // Same single-task pool and 15-second wait as the WISPr login, but the future is not
            // kept, so a later Web API login does not cancel this one.
            ExecutorService executorService = Executors.newCachedThreadPool();
            executorService.submit(() -> {

                WebAPILoginClient client;
                try {
                    // If the client cannot be created, one NG end log is sent and no attempt is
                    // made.
                    client = new WebAPILoginClient(context, ssid);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                    sendAuthEndTrack("NG", e.getMessage(), false); // 終了時NG送信
                    return;
                }

                try {
                    // Up to wifi_auth_try_count attempts; the break after a success ends the loop,
                    // and NG is sent only when the last attempt fails.
                    for (int i = 0; i < ResourceUtil.getInteger(R.integer.wifi_auth_try_count) ; i++) {
                        try {
                            Log.i(LOG_TAG, "execWebAPILogin start");
                            if (client.login()) {
                                // 認証済
                                if ("204".equals(client.message)) {
                                    // A client message of "204" is logged as already
                                    // authenticated; any other message is logged as OK with that
                                    // message.
                                    sendAuthEndTrack("認証済", null, false);
                                } else {
                                    sendAuthEndTrack("OK", client.message, false);
                                }
                                // 接続性が良好であることを通知
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                    // Reports good connectivity for the network saved in
                                    // onAvailable, as the WISPr path does.
                                    connectivityManager.reportNetworkConnectivity(mNetwork, true);
                                }

                                // 接続済リストにあるか確認
                                boolean isApprovedSsid;
                                try {
                                    isApprovedSsid = false;
                                    // Scans the stored Wi-Fi auth list for an entry whose name
                                    // equals the unquoted SSID; the flag keeps the value from the
                                    // last entry checked, which is true only when the loop breaks
                                    // on a match.
                                    for(UpdateVo.WifiAuthInfo.Ssid db_approvedSsid: WifiUtil.getWifiAuthInfo()) {
                                        isApprovedSsid = db_approvedSsid.ssidName.equals(WifiUtil.trimQuote(ssid));
                                        if (isApprovedSsid)
                                            break;
                                    }
                                } catch (Exception e) {
                                    // Failure to read the list is treated as no match, so no
                                    // history is saved and the login still counts as successful.
                                    isApprovedSsid = false; // 取得に失敗した場合、SSID一致無しにする
                                    Log.w(LOG_TAG, "execWebAPILogin Free Wi-Fi List get Failed", e);
                                }


                                // 　接続済リストにある場合、ローカル通知履歴に保存する
                                if (isApprovedSsid) {
                                    // Free Wi-Fi history is a JSON list of NotificationBean kept
                                    // under FREE_WIFI_HISTORY in default shared preferences; it is
                                    // read, changed and written back in full.
                                    Gson gson = new Gson();

                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    String json = sharedPreferences.getString("FREE_WIFI_HISTORY","");

                                    ArrayList<NotificationBean> arrayList;

                                    try{
                                        // An unparseable value is caught and a null result is
                                        // checked just below; both start a new empty history list.
                                        arrayList = gson.fromJson(json, new TypeToken<List<NotificationBean>>(){}.getType());

                                    }catch (Exception e){
                                        Log.w(LOG_TAG, "execWebAPILogin Free Wi-Fi History pref get error", e);
                                        arrayList = new ArrayList<NotificationBean>();
                                    }
                                    if(arrayList == null){
                                        arrayList = new ArrayList<NotificationBean>();
                                    }

                                    // lpUrl keeps the last non-blank landing-page URL: the "null"
                                    // key is the default and "ja" overrides it. Example: both set
                                    // means the push uses the "ja" URL.
                                    boolean isSaveHistory = false;
                                    String lpUrl = null;
                                    for (NotificationBean bean : arrayList) {
                                        // At most one existing entry with the same title is
                                        // updated, with a new time stamp and any non-blank
                                        // landing-page URLs.
                                        if (bean.getTitle().equals(WifiUtil.trimQuote(ssid))) {
                                            isSaveHistory = true;
                                            // Time is saved as yyyy/MM/dd HH:mm:ss in the device's
                                            // default time zone.
                                            bean.setTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                                            if (StringUtil.isNotBlank(client.lpUrl.get("null"))) {
                                                lpUrl = client.lpUrl.get("null");
                                                bean.setDefaultLpUrl(lpUrl);
                                            }
                                            if (StringUtil.isNotBlank(client.lpUrl.get("ja"))) {
                                                lpUrl = client.lpUrl.get("ja");
                                                bean.setJaLpUrl(lpUrl);
                                            }
                                            // With a landing-page URL, a Wi-Fi certification push
                                            // with that URL is sent and the connection is logged
                                            // as OK; without one it is logged as already
                                            // authenticated.
                                            if (lpUrl != null) {
                                                NotificationUtil.sendLocalPush(ssid, lpUrl, R.integer.local_push_wicert);
                                                sendAuthEndTrack("OK", client.message, true);
                                            } else {
                                                sendAuthEndTrack("認証済", null, true);
                                            }
                                            break;
                                        }
                                    }

                                    // A new SSID gets an unread entry with both URLs as returned,
                                    // possibly null; no local push or connect-end log is sent on
                                    // this path.
                                    if (!isSaveHistory) {
                                        NotificationBean notificationBean = new NotificationBean();
                                        notificationBean.setReadedFlg(false);
                                        notificationBean.setTitle(WifiUtil.trimQuote(ssid));
                                        // The id is one more than the current list size. Example:
                                        // two saved entries give the new entry id 3.
                                        notificationBean.setId(arrayList.size() + 1);
                                        notificationBean.setJaLpUrl(client.lpUrl.get("ja"));
                                        notificationBean.setDefaultLpUrl(client.lpUrl.get("null"));
                                        notificationBean.setTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));

                                        arrayList.add(notificationBean);
                                    }
                                    // 履歴を最新化
                                    editor.putString("FREE_WIFI_HISTORY", gson.toJson(arrayList)).apply();
                                }
                                Log.d(LOG_TAG, "execWebAPILogin OK");
                                break;

                            } else {
                                // Unlike WISPr, each failed attempt marks the network unstable,
                                // with the BSSID minus its last three characters.
                                if (bssid != null) {
                                    UnstableNetworkInfoBean.getInstance().addNetworkInfo(ssid, bssid.substring(0, bssid.length() - 3), new Date());
                                    Log.d(LOG_TAG, "不安定なネットワーク情報を保持" + UnstableNetworkInfoBean.getInstance().toString());
                                }
                                Log.d(LOG_TAG, "execWebAPILogin end WebAPI認証要件を満たしていない場合");
                                // Only the last failed attempt sends NG; an empty client message
                                // is sent as null.
                                if (i + 1 == ResourceUtil.getInteger(R.integer.wifi_auth_try_count)) {
                                    sendAuthEndTrack("NG", !client.message.isEmpty() ? client.message : null , false); // 終了時NG送信
                                }
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, e.getMessage(), e);
                            if (i + 1 == ResourceUtil.getInteger(R.integer.wifi_auth_try_count)) {
                                sendAuthEndTrack("NG", e.getMessage(), false); // 終了時NG送信
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches anything that escapes the attempt loop and reports NG once.
                    Log.e(LOG_TAG, e.getMessage(), e);
                    sendAuthEndTrack("NG", e.getMessage(), false); // 終了時NG送信
                }
            });

            try {
                // Blocks the callback for up to 15 seconds before forcing the login thread to
                // stop.
                executorService.shutdown();
                if (!executorService.awaitTermination(15, TimeUnit.SECONDS)) {
                    Log.d(LOG_TAG,"タイムアウトしたためスレッドシャットダウン");
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                e.printStackTrace();
                Log.e(LOG_TAG,"loginWebTask", e);
            }
        }

        /**
         * 認証処理
         *
         * @param ssid       SSID
         */
        private void authProcess(Context context, String ssid, Network network, WifiManager wifiManager) {
            // The registered SSID list and connection info are read once and passed to
            // connectStartLog in whichever login branch runs.
            List<WiFiLog.RegistSsid> registSsid = WiFiLog.getInstance().getRegistSSIDList(wifiManager);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Branches are checked in order: WISPr, EAP, Web API, then anything else, so an SSID
            // that matches several checks takes the first matching branch.
            if (WifiUtil.isWifiAuthWISPr(ssid)) {
                WiFiLog.getInstance().connectStartLog(wifiInfo, registSsid);
                if (isCanLogin(ssid, sharedPref)) {
                    // Login runs between binding and unbinding, so the portal requests go over
                    // this Wi-Fi network; execWisprLogin blocks until its task ends or 15 seconds
                    // pass, so the unbind always follows it.
                    Log.d(LOG_TAG, "doProcess WISPr start");
                    Log.d(LOG_TAG, "getProcessDefaultNetwork before: " + ConnectivityManager.getProcessDefaultNetwork());
                    // WIFIのバインド実行
                    bindToNetwork(network);
                    Log.d(LOG_TAG, "getProcessDefaultNetwork after: " + ConnectivityManager.getProcessDefaultNetwork());
                    // WISPr認証実行
                    execWisprLogin(context, ssid);
                    // WIFIのバインド解除
                    unBindToNetwork();
                    Log.d(LOG_TAG, "getProcessDefaultNetwork unBind: " + ConnectivityManager.getProcessDefaultNetwork());
                    Log.d(LOG_TAG, "doProcess WISPr end");
                } else {
                    // SSIDs the account cannot use for WISPr are tracked as another connection and
                    // recorded as connected without logging in.
                    ReproHelper.shared().track(REvent.Main.WIFI_CONNECT_OTHERS_SUCCESS);
                    // 　接続中のSSIDを保持
                    MyStatus.getInstance().setConnedSsid(ssid);
                }
            } else if (WifiUtil.isEap(ssid)) {
                // EAP networks need no portal login; the VPN is logged out, and for a basic member
                // the network is disabled through WifiUtil.
                WiFiLog.getInstance().connectStartLog(wifiInfo, registSsid);
                Log.d(LOG_TAG, "eap start");
                // VPNログアウト処理
                VPNManager.getInstance().logoutVpn();
                if (WifiUtil.isBasicMember(sharedPref.getString("ACCOUNT_STATUS", ""))) {
                    // ベーシック会員の場合、ネットワークを無効にする
                    WifiUtil.disableNetwork(wifiManager);
                }
            } else if (WifiUtil.isWifiAuthWebApi(ssid)) {
                // Binding, Web API login and unbinding follow the same order as WISPr, but with no
                // check of the account status.
                WiFiLog.getInstance().connectStartLog(wifiInfo, registSsid);
                Log.d(LOG_TAG, "doProcess WebApi start");
                Log.d(LOG_TAG, "getProcessDefaultNetwork before: " + ConnectivityManager.getProcessDefaultNetwork());
                // WIFIのバインド実行
                bindToNetwork(network);
                Log.d(LOG_TAG, "getProcessDefaultNetwork after: " + ConnectivityManager.getProcessDefaultNetwork());
                // WebAPI認証実行
                execWebApiLogin(context, ssid);
                // WIFIのバインド解除
                unBindToNetwork();
                Log.d(LOG_TAG, "getProcessDefaultNetwork unBind: " + ConnectivityManager.getProcessDefaultNetwork());
                Log.d(LOG_TAG, "doProcess WebApi end");
            } else {
                // Any other SSID is tracked and recorded as connected without a login.
                ReproHelper.shared().track(REvent.Main.WIFI_CONNECT_OTHERS_SUCCESS);
                // 　接続中のSSIDを保持
                MyStatus.getInstance().setConnedSsid(ssid);
            }
        }

        /**
         * 本処理
         *
         * @param context Context
         */
        private void doProcess(Context context, Network network) {
            // Entry point from onAvailable: reads and unquotes the current SSID, then hands it to
            // authProcess.
            Log.d(LOG_TAG, "doProcess start");
            try {
                // Throwable is caught so that even errors leave the connected SSID cleared instead
                // of keeping a stale value.
                WifiManager wifiManager = WifiUtil.getWifiManager(context);
                String ssid = wifiManager.getConnectionInfo().getSSID();
                ssid = WifiUtil.trimQuote(ssid);
                Log.d(LOG_TAG, "doProcess ssid: " + ssid);
                authProcess(context, ssid, network, wifiManager);
            } catch (Throwable th) {
                Log.e(LOG_TAG, "doProcess タスクの実行で例外が発生しました。", th);
                // 　接続中のSSIDを空にしておく
                MyStatus.getInstance().setConnedSsid("");
            }
        }

        /**
         * アカウントステータス、チケットID取得
         */
        private void callGetAccountInfoApi(Network network) {

            // リクエストパラメータ設定
            ArrayList<String> target = new ArrayList<>();
            // Requests the account status and ticket fields for the account-info call over the
            // validated network.
            target.add("status");
            target.add("ticket");

            ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();

            // The callback type suggests the results are delivered on the main thread.
            apiAccessor.callGetAccountInfoApi(new AccountStatusDto(target), network, new MainThreadCallback() {
                @Override
                public void onSuccess(JSONObject object) {

                    // レスポンスをVOにセット・保存
                    ClientStatusVo statusVo = new ClientStatusVo(object);
                    // On success, the response is wrapped in ClientStatusVo and the account status
                    // it holds is saved.
                    statusVo.saveAccountStatus();

                    Log.d(LOG_TAG, "status : " + statusVo.getAccount_status());
                }

                @Override
                public void onFail(Exception error) {
                    // Failure is only logged; the status stays as it was saved before.
                    Log.w(LOG_TAG, String.format("callGetAccountInfoApi error: %s", error.toString()));
                }
            });
        }
    }

    /**
     * Watches VPN networks; once a VPN validates, its link properties are used to connect the TMS
     * compression instance.
     */
    private class VPNCallback extends ConnectivityManager.NetworkCallback {

        private final String LOG_TAG = VPNCallback.class.getSimpleName();
        /**
         * Set only when the VPN is validated and VPNManager reports it connected; onAvailable
         * resets it for each new VPN network.
         */
        private boolean isValidated = false;

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            isValidated = false;
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            try {
                // After validation, later capability changes return early and are not logged.
                if (MyStatus.getInstance().isNotLoggedIn() || isValidated) return;
                // Both the system's validation and VPNManager's own connected state are needed; if
                // either is missing, later capability changes are checked again.
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && VPNManager.getInstance().isVpnConnected()) {
                    isValidated = true;
                }
                Log.i(LOG_TAG, "NetworkCapabilities: " + networkCapabilities + ", network: " + network);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Log.i(LOG_TAG, "onLinkPropertiesChanged: " + linkProperties.toString());
            if (isValidated) {
                try {
                    // Takes the host name of the first link address as the TMS endpoint; an empty
                    // address list throws, which is caught and logged below.
                    String loopBack = linkProperties.getLinkAddresses().get(0).getAddress().getHostName();
                    // TMS圧縮インスタンス接続
                    TMSManager.getInstance().connectTms(loopBack);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "TMS圧縮連携エラー: " + e.getLocalizedMessage());
                }
            }
        }

        @Override
        public void onLost(Network network) {
            // Loss of the VPN is only logged; isValidated stays true until the next onAvailable.
            super.onLost(network);
            Log.i(LOG_TAG, "onLost: , network: " + network.toString());
        }
    }
}
