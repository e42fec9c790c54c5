/*
 * Reacts to connectivity broadcasts that carry a NetworkInfo extra named "networkInfo". A
 * connected mobile network can trigger a VPN login, and a lost mobile, Wi-Fi or VPN connection
 * evicts every pooled connection of the shared OkHttp client on a background task. Wi-Fi events
 * also update the byte counters through WifiUtil. Every path, including a missing NetworkInfo,
 * ends by re-broadcasting an app action that carries the current SSID.
 */
package jp.ne.wi2.psa.background.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.vpn.VPNManager;

import okhttp3.OkHttpClient;

public class NetworkStateChangeReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "NetworkStateChangeReceiver";

    /**
     * Action string is built from the fully qualified class name, e.g.
     * "<package>.NetworkStateChangeReceiver.NETWORK_STATE_CHANGED".
     */
    public static final String NETWORK_STATE_CHANGED_ACTION =
            NetworkStateChangeReceiver.class.getName() + ".NETWORK_STATE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the extra through the generic Bundle get; getExtras must be non-null for this line
        // to pass.
        NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get("networkInfo");

        // 現在のSSIDを取得
        String networkName = WifiUtil.getNowSSID();

        // Without a NetworkInfo, no per-type handling is possible, but listeners are still told
        // the SSID.
        if (networkInfo == null) {
            Log.d(LOG_TAG, String.format("ssid: %s networkInfo is NULL", networkName));
            notifyNetworkStateChanged(context, networkName);
            return;
        }

        boolean isConnected = networkInfo.isConnected();
        Log.d(LOG_TAG, String.format("type: %s state: %s ssid: %s isSticky:%s",
                networkInfo.getTypeName(), networkInfo.getState(),
                networkName, isInitialStickyBroadcast()));

        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                MyStatus myStatus = MyStatus.getInstance();

                if (isConnected) {
                    // A VPN login needs all three: save-mobile on, VPN accepted, and Wi-Fi neither
                    // connected nor connecting.
                    if (myStatus.isSaveMobile()) {
                        //VPN設定が有効なのでVPN接続準備
                        if (myStatus.isAcceptedVpn()) {

                            // Logs in only when mobile is the active path, so a Wi-Fi connection
                            // coming up blocks the VPN login.
                            if (!WifiUtil.isWifiConnectedOrConnecting(context)) {
                                Log.d(LOG_TAG, "LTEが" + "CONNECTEDになったのでVPNログイン要求");
                                VPNManager.getInstance().loginVpn();
                            } else {
                                //ログインをさせなかったログ
                                Log.d(LOG_TAG, String.format("LTEが" + "CONNECTEDになったがLTE-VPN接続権限なし SSID:%s isSaveMobile:%s isAcceptVpn:%s",
                                        networkName,
                                        myStatus.isSaveMobile(),
                                        myStatus.isAcceptedVpn()));
                            }
                        }
                    }
                } else {
                    //接続が切れた場合にはコネクションをクリアする
                    new EvictOkHttpClientTask(
                            ApiAccessorImpl.getInstance().getOkHttpClient()).execute();
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
                if (!isConnected) {
                    //接続が切れた場合にはコネクションをクリアする
                    new EvictOkHttpClientTask(
                            ApiAccessorImpl.getInstance().getOkHttpClient()).execute();
                }
                // Runs on both connect and disconnect of Wi-Fi.
                WifiUtil.addRxTxBytes();
                break;
            case ConnectivityManager.TYPE_VPN:
                if (!isConnected) {
                    //接続が切れた場合にはコネクションをクリアする
                    new EvictOkHttpClientTask(
                            ApiAccessorImpl.getInstance().getOkHttpClient()).execute();
                }
                break;
            default:
                break;
        }
        // Reached after every handled type and after default, so each broadcast is re-sent exactly
        // once.
        notifyNetworkStateChanged(context, networkName);
    }

    private static void notifyNetworkStateChanged(Context context, String ssid) {
        Intent intent = new Intent(NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra("ssid", ssid);
        context.sendBroadcast(intent);
    }

    private static class EvictOkHttpClientTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak reference, so a queued task does not keep the client alive by itself.
         */
        private WeakReference<OkHttpClient> okHttpClientReference;
        EvictOkHttpClientTask(OkHttpClient okHttpClient) {
            this.okHttpClientReference = new WeakReference<>(okHttpClient);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            OkHttpClient okHttpClient = okHttpClientReference.get();
            // evictAll closes pooled connections, so requests made after a network loss open fresh
            // sockets instead of reusing ones tied to the lost network.
            okHttpClient.connectionPool().evictAll();
            return null;
        }
    }
}
