/*
 * Listens for the platform's post-connection broadcast for app Wi-Fi suggestions. It stores the
 * suggestion that was connected to in WifiNetworkSuggestionManager, or clears the stored value
 * with null when the intent has no suggestion extra. Broadcasts with any other action are ignored.
 */
package jp.ne.wi2.psa.background.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkSuggestionManager;

public class SuggestionReceiver
                        extends BroadcastReceiver {

    public static final String LOG_TAG = "SuggestionReceiver";

    public SuggestionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Guards against other actions, so only the post-connection event updates the stored
        // suggestion.
        if (!WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION.equals(action)) {
            return;
        }
        WifiNetworkSuggestion suggestion = intent.getParcelableExtra(
                                                    WifiManager.EXTRA_NETWORK_SUGGESTION);
        // A missing extra is treated as a signal to drop the stored suggestion rather than as an
        // error.
        if (suggestion == null) {
            //サジェスチョン削除
            WifiNetworkSuggestionManager
                    .getInstance()
                    .setSuggestion(null);
        } else {
            // WifiNetworkSuggestion が null 以外の場合。
            Log.d(LOG_TAG, String.format("SUGGESTION_POST_CONNECTION: %s | %s | %s | %s",
                    suggestion.getSsid(),
                    suggestion.getBssid(),
                    suggestion.isInitialAutojoinEnabled(),
                    suggestion.isMetered()));
            //サジェスチョン保存
            WifiNetworkSuggestionManager
                    .getInstance()
                    .setSuggestion(suggestion);
        }
    }
}
