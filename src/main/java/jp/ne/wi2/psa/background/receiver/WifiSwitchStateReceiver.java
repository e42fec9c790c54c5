/*
 * Responds to the Wi-Fi switch being turned on or off by adding or removing the suggestion and
 * scan-result receivers through ReceiverRegistService, and logs the connection as Wi-Fi shuts
 * down. A CheckProc flag follows the switch, set on ENABLED and cleared on DISABLED. Other states,
 * such as ENABLING, leave the receivers and the flag unchanged.
 */
package jp.ne.wi2.psa.background.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.background.service.ReceiverRegistService;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.log.WiFiLog;
import jp.ne.wi2.psa.common.util.CheckProc;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.WifiUtil;

public class WifiSwitchStateReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "WifiSwitchStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // Both extras default to WIFI_STATE_UNKNOWN, which matches none of the branches below,
            // so a broadcast without them only logs.
            int previousState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            Log.d(LOG_TAG, String.format("onReceive state:%s previousState:%s", state, previousState));
            CheckProc checkProc = CheckProc.getInstace();
            if (WifiManager.WIFI_STATE_ENABLED == state) {
                checkProc.setWifiSwitchStateChangeReceiver(true);
                if (!DeviceUtil.isIgnoringSuggestionManufacturer()) {
                    // All three register calls are made because each checks the SDK level itself:
                    // the plain scan receiver starts only below API 29, and the suggestion
                    // receivers only from Android 11.
                    if (FringeSettings.useFringeSettings() || WiFiLog.getInstance().useWiFiScan()) {
                        // SuggestionPostConnectionReceiver登録
                        ReceiverRegistService.getInstance().registerSuggestionReceiver();
                        // WifiScanResultReceiver登録 Android 10未満のみ
                        ReceiverRegistService.getInstance().registerWifiScanResultReceiver();
                        // WifiScanResultSuggestionReceiver登録 Android 11以降のみ
                        ReceiverRegistService.getInstance().registerWifiScanResultSuggestionReceiver();
                    }
                }
            } else if (WifiManager.WIFI_STATE_DISABLED == state) {
                checkProc.setWifiSwitchStateChangeReceiver(false);

                // Unregistering is unconditional; each call does nothing when its receiver is not
                // held or the SDK level does not match.
                ReceiverRegistService.getInstance().unregisterSuggestionReceiver();
                ReceiverRegistService.getInstance().unregisterWifiScanResultReceiver();
                ReceiverRegistService.getInstance().unregisterWifiScanResultSuggestionReceiver();
            }

            // WIFIオフ時にログ出力
            if (state == WifiManager.WIFI_STATE_DISABLING) {
                WifiManager wifiManager = WifiUtil.getWifiManager(PSAApp.getContext());
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                WiFiLog.getInstance().wifiDisconnecting(wifiInfo);
            }
        }
    }

}
