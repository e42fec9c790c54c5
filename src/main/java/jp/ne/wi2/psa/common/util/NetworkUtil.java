package jp.ne.wi2.psa.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import java.util.concurrent.TimeUnit;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.log.WiFiLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * ネットワーク接続状態のユーティリティクラス.
 */
@SuppressWarnings("deprecation")
public final class NetworkUtil {
    private static final String LOG_TAG = "NetworkUtil";

    /** 疎通確認のタイムアウト(ms) */
    private static final int REACHABLE_TIMEOUT_MILLIS = 10000;

    private NetworkUtil() {
    }

    /**
     * 通信可能なネットワークに接続しているかを判定します.
     *
     * @return true : アクティブなネットワークが接続済みの場合
     */
    public static boolean isConnectedNetwork() {
        // Null when there is no default network, which counts as not connected.
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Wi-Fiで接続しているかを判定します.
     *
     * @return true : Wi-Fiが接続済みの場合
     */
    public static boolean isWiFiConneted() {
        // Looks up Wi-Fi by type, so it reports Wi-Fi even when another network is the active
        // default.
        NetworkInfo wifi = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /**
     * モバイル回線(LTE等)で通信しているかを判定します.
     * <p>
     * A connected Wi-Fi carries the traffic even while mobile data is up, so this is false
     * whenever Wi-Fi is connected.
     *
     * @return true : Wi-Fi未接続でモバイル回線が接続済みの場合
     */
    public static boolean isMobileConneted() {
        if (isWiFiConneted()) {
            return false;
        }
        NetworkInfo mobile = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isConnected();
    }

    /**
     * 指定ネットワークでインターネットに疎通できるかを確認します.
     * <p>
     * R.string.check_reachable_domain is requested over the given network without following
     * redirects; any 2xx answer counts as reachable (a captive portal answers with a redirect).
     * The result is sent as the connect_end_check log for the connected Wi-Fi.
     *
     * @param network  確認するネットワーク
     * @param wifiInfo 接続中Wi-Fiの情報(ログ用)
     * @return true : 疎通できた場合
     */
    public static boolean isInternetReachable(Network network, WifiInfo wifiInfo) {
        String result;
        String detail;
        boolean reachable = false;
        // As ApiAccessorImpl does for a given network: OkHttp over the network's socket factory.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(REACHABLE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(REACHABLE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        // Without a network the request takes the default route, so a VPN or mobile data may
        // answer instead of the Wi-Fi being checked.
        if (network != null) {
            builder.socketFactory(network.getSocketFactory());
        }
        Request request = new Request.Builder()
                .url(ResourceUtil.getString(R.string.check_reachable_domain))
                .header("Cache-Control", "no-cache")
                .build();
        // try-with-resources closes the response even though its body is never read, releasing the
        // connection.
        try (Response response = builder.build().newCall(request).execute()) {
            int code = response.code();
            // Only 200 to 299 count; a 3xx or an error code is NG but still logged with its code,
            // e.g. a 302 gives "NG | 302".
            reachable = 200 <= code && code < 300;
            result = reachable ? "OK" : "NG";
            detail = String.valueOf(code);
        } catch (Exception e) {
            Log.w(LOG_TAG, "isInternetReachable", e);
            result = "NG";
            // Timeouts, DNS failures and any other exception are NG; a null message is logged as
            // "null".
            detail = String.valueOf(e.getMessage());
        }
        Log.d(LOG_TAG, "isInternetReachable: " + result + " | " + detail);
        // Sent on every call, reachable or not, before returning.
        WiFiLog.getInstance().connectEndCheckLog(wifiInfo, result, detail);
        return reachable;
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) PSAApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
