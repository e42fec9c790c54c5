/*
 * Keeps one app-wide instance that registers and unregisters the app's broadcast receivers at
 * runtime on PSAApp's context, holding each receiver in a field so it can be removed later. Every
 * register method first unregisters any receiver it already holds, so at most one instance per
 * field stays registered. The plain and suggestion scan receivers share the wifiScanResultReceiver
 * field and are chosen by SDK level. registerReceiver and unregisterReceiver bundle the individual
 * calls, and unregister failures are logged while the field is still cleared.
 */
package jp.ne.wi2.psa.background.service;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.background.receiver.NetworkStateChangeReceiver;
import jp.ne.wi2.psa.background.receiver.SuggestionReceiver;
import jp.ne.wi2.psa.background.receiver.WifiScanResultReceiver;
import jp.ne.wi2.psa.background.receiver.WifiScanResultSuggestionReceiver;
import jp.ne.wi2.psa.background.receiver.WifiSwitchStateReceiver;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.log.WiFiLog;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.FringeSettings;

/**
 * レシーバ登録処理共通クラス
 */
public class ReceiverRegistService {

    private static final String LOG_TAG = "ReceiverRegistService";

    /**
     * Created eagerly when the class loads; getInstance returns this one object, so every caller
     * shares the receiver fields below.
     */
    private static final ReceiverRegistService instance = new ReceiverRegistService();
    // WIFIレシーバ
    private WifiScanResultReceiver wifiScanResultReceiver = null;
    // ネットワーク接続レシーバ
    private NetworkStateChangeReceiver networkStateChangeReceiver = null;
    // WifiSwitch ON/OFFレシーバー
    private WifiSwitchStateReceiver wifiSwitchStateReceiver = null;
    // WifiNetworkSuggestion接続レシーバ用
    private SuggestionReceiver suggestionReceiver = null;


    /**
     * インスタンスを取得
     */
    public static ReceiverRegistService getInstance() {
        return instance;
    }

    // 🔲 ネットワーク接続レシーバー ----------------------------

    /**
     * ネットワーク接続レシーバーを解除
     */
    public void unregisterNetworkStateChangeReceiver() {
        if (networkStateChangeReceiver != null) {

            try {
                // An exception from the platform, such as for a receiver that is no longer
                // registered, is logged and swallowed. The field is cleared anyway, so the next
                // register starts fresh.
                PSAApp.getContext().unregisterReceiver(networkStateChangeReceiver);
            } catch (Exception ex) {
                Log.w(LOG_TAG, "\u30ec\u30b7\u30fc\u30d0\u89e3\u9664\u6642\u4f8b\u5916", ex);
            }
            networkStateChangeReceiver = null;
        }
    }

    /**
     * ネットワーク接続レシーバー登録
     */
    public void registerNetworkStateChangeReceiver() {

        // 既に利用中の場合は解除
        if (networkStateChangeReceiver != null) {
            unregisterNetworkStateChangeReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        networkStateChangeReceiver = new NetworkStateChangeReceiver();

        PSAApp.getContext().registerReceiver(networkStateChangeReceiver, intentFilter);
        Log.d(LOG_TAG, "\u30ec\u30b7\u30fc\u30d0\u30fc\u767b\u9332: NetworkStateChangeReceiver");
    }

    // 🔲 WiFiスキャンレシーバー処理 ----------------------------

    /**
     * WiFiスキャンレシーバー解除
     */
    public void unregisterWifiScanResultReceiver() {
        // From API 29 this method does nothing. The shared field may then hold a
        // WifiScanResultSuggestionReceiver, which must be left to its own unregister method.
        if (Build.VERSION.SDK_INT >= 29) {
            // Android 10以降ではWifiScanResultReceiverを登録しない
            return;
        }
        if (wifiScanResultReceiver != null) {
            try {
                PSAApp.getContext().unregisterReceiver(wifiScanResultReceiver);
            } catch (Exception ex) {
                Log.w(LOG_TAG, "\u30ec\u30b7\u30fc\u30d0\u89e3\u9664\u6642\u4f8b\u5916", ex);
            }
            wifiScanResultReceiver = null;
        }
    }

    /**
     * WiFiスキャンレシーバー登録
     */
    public void registerWifiScanResultReceiver() {
        // Below API 29 this is the only scan receiver registered. On API 29 neither scan receiver
        // is registered, since the suggestion one needs API 30.
        if (Build.VERSION.SDK_INT >= 29) {
            // Android 10以降ではWifiScanResultReceiverを登録しない
            return;
        }

        // 既に利用中の場合は解除
        if (wifiScanResultReceiver != null) {
            unregisterWifiScanResultReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        wifiScanResultReceiver = new WifiScanResultReceiver();

        PSAApp.getContext().registerReceiver(wifiScanResultReceiver, intentFilter);
        Log.d(LOG_TAG, "\u30ec\u30b7\u30fc\u30d0\u30fc\u767b\u9332: WifiScanResultReceiver");
    }

    /**
     * WiFiスキャンレシーバー(ManualRegistration)用 解除
     */
    public void unregisterWifiScanResultSuggestionReceiver() {
        // On Android 11 and above this clears the shared field, whichever receiver type it holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11以降のみ
            if (wifiScanResultReceiver != null) {
                try {
                    PSAApp.getContext().unregisterReceiver(wifiScanResultReceiver);
                } catch (Exception ex) {
                    Log.w(LOG_TAG, "Suggestion \u30ec\u30b7\u30fc\u30d0\u89e3\u9664\u6642\u4f8b\u5916", ex);
                }
                wifiScanResultReceiver = null;
            }
        }
    }

    /**
     * WiFiスキャンレシーバー(ManualRegistration)用 登録
     */
    public void registerWifiScanResultSuggestionReceiver() {
        // Because the field is shared, a receiver registered earlier by either method is removed
        // before the suggestion receiver replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11以降のみ
            // 既に利用中の場合は解除
            if (wifiScanResultReceiver != null) {
                unregisterWifiScanResultSuggestionReceiver();
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

            wifiScanResultReceiver = new WifiScanResultSuggestionReceiver();

            PSAApp.getContext().registerReceiver(wifiScanResultReceiver, intentFilter);
            Log.d(LOG_TAG, "\u30ec\u30b7\u30fc\u30d0\u30fc\u767b\u9332: WifiScanResultSuggestionReceiver");
        }
    }

    // 🔲 WIFI SWITCH ON/OFF 操作 ----------------------------
    public void unregisterWifiSwitchStateReceiver() {
        if (wifiSwitchStateReceiver != null) {
            // Only IllegalArgumentException is caught here, which unregisterReceiver throws for a
            // receiver that is not registered; any other exception propagates.
            try {
                PSAApp.getContext().unregisterReceiver(wifiSwitchStateReceiver);
            } catch (IllegalArgumentException ex) {
                Log.w(LOG_TAG, "\u30ec\u30b7\u30fc\u30d0\u89e3\u9664\u6642\u4f8b\u5916", ex);
            }
            wifiSwitchStateReceiver = null;
        }
    }

    public void registerWifiSwitchStateReceiver() {
        if (wifiSwitchStateReceiver != null) {
            unregisterWifiSwitchStateReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        wifiSwitchStateReceiver = new WifiSwitchStateReceiver();

        PSAApp.getContext().registerReceiver(wifiSwitchStateReceiver, intentFilter);
        Log.d(LOG_TAG, "\u30ec\u30b7\u30fc\u30d0\u30fc\u767b\u9332: WifiSwitchStateReceiver");
    }

    /**
     * レシーバ登録
     */
    public void registerReceiver() {
        // ネットワーク接続レシーバ
        registerNetworkStateChangeReceiver();
        // WifiSwitch ON/OFFレシーバー
        registerWifiSwitchStateReceiver();
        // The network-state and switch receivers are always registered. The suggestion and scan
        // receivers are registered only when the device maker is not on DeviceUtil's ignore list
        // and either fringe settings or Wi-Fi scan logging is on, the same test
        // WifiSwitchStateReceiver applies when Wi-Fi turns on.
        if (!DeviceUtil.isIgnoringSuggestionManufacturer()) {
            if (FringeSettings.useFringeSettings() || WiFiLog.getInstance().useWiFiScan()) {
                // SuggestionPostConnectionReceiver登録
                registerSuggestionReceiver();
                // Wifiスキャンレシーバー登録
                registerWifiScanResultReceiver();
                // WifiScanResultSuggestionReceiver登録 Android 11以降のみ
                registerWifiScanResultSuggestionReceiver();
            }
        }
    }
    /**
     * レシーバ解除
     */
    public void unregisterReceiver() {
        // The switch receiver is removed too, so Wi-Fi switch events cannot re-register the other
        // receivers until registerReceiver is called again.
        Log.d(LOG_TAG, "\u30ec\u30b7\u30fc\u30d0\u30fc\u89e3\u9664: \u5168\u3066");
        // ネットワーク接続レシーバ解除
        unregisterNetworkStateChangeReceiver();
        // SuggestionPostConnectionReceiver 解除
        unregisterSuggestionReceiver();
        // WifiScanResultReceiver 解除
        unregisterWifiScanResultReceiver();
        // WifiScanResultSuggestionReceiver 解除
        unregisterWifiScanResultSuggestionReceiver();
        // WifiSwitchStateReceiver 解除
        unregisterWifiSwitchStateReceiver();
    }

    public boolean isRegisterWifiScanResultReceiver() {
        // True for either scan receiver type, since both are stored in this field.
        return wifiScanResultReceiver != null;
    }

    // Post Connection Receiver -------------------------------------------------------------------

    /**
     * Suggestion レシーバー登録
     */
    public void registerSuggestionReceiver() {
        // The post-connection suggestion broadcast is registered only from Android 11; on older
        // versions both this method and the matching unregister do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (suggestionReceiver != null) {
                unregisterSuggestionReceiver();
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);

            suggestionReceiver = new SuggestionReceiver();

            PSAApp.getContext().registerReceiver(suggestionReceiver, intentFilter);
            Log.d(LOG_TAG, "\u30ec\u30b7\u30fc\u30d0\u30fc\u767b\u9332: SuggestionPostConnectionReceiver");
        }
    }

    public void unregisterSuggestionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (suggestionReceiver != null) {
                try {
                    PSAApp.getContext().unregisterReceiver(suggestionReceiver);
                } catch (IllegalArgumentException ex) {
                    Log.w(LOG_TAG, "\u30ec\u30b7\u30fc\u30d0\u89e3\u9664\u6642\u4f8b\u5916", ex);
                }
                suggestionReceiver = null;
            }
        }
    }
}
