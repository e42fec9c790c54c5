package jp.ne.wi2.psa.service.logic.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.log.WiFiLog;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.WifiUtil;

/**
 * 接続中Wi-FiのRSSI測定(弱電界切断).
 * <p>
 * While the fringe signal check is on, the RSSI of the connected network is read every
 * {@link #INTERVAL_MILLIS} ms. The readings go to WiFiLog (for the disconnect log). Once
 * {@link #JUDGE_COUNT} readings exist and the average of the latest ones is under the disconnect
 * border of the chosen level, a saved (Wi2) network is disconnected: its suggestion is removed on
 * Android 11 and later, the network is disabled before that.
 */
public class RssiInspection {
    private static final String LOG_TAG = RssiInspection.class.getSimpleName();

    /** 測定間隔(ms) */
    private static final long INTERVAL_MILLIS = 5000L;
    /** 判定に使う直近の測定数 */
    private static final int JUDGE_COUNT = 3;
    /** ログ用に保持する測定数の上限 */
    private static final int MAX_SAMPLES = 20;

    /**
     * Shared static state, so only one inspection exists at a time. start, stop and inspect touch
     * it, so they are synchronized on the class.
     */
    private static Handler handler;
    private static final ArrayList<Integer> rssiArray = new ArrayList<>();
    private static boolean running = false;

    private static final Runnable inspectTask = new Runnable() {
        @Override
        public void run() {
            if (inspect()) {
                // The task posts itself again only after a run that says to go on, so at most one
                // run is pending.
                handler.postDelayed(this, INTERVAL_MILLIS);
            } else {
                stopRssiInspection();
            }
        }
    };

    private RssiInspection() {
    }

    /**
     * RSSI測定を開始する. A running inspection is restarted with no readings; nothing starts
     * while the fringe settings or the signal check are off.
     */
    public static synchronized void startRssiInspection() {
        // Stopping first removes any pending run of an earlier start, so two loops never measure
        // at once.
        stopRssiInspection();
        if (!FringeSettings.useFringeSettings() || !FringeSettings.checkWeakNetworkConnect()) {
            Log.d(LOG_TAG, "startRssiInspection: 信号確認OFFのため測定しない");
            return;
        }
        rssiArray.clear();
        running = true;
        // Runs happen on the main thread, whichever thread calls start.
        handler = new Handler(Looper.getMainLooper());
        Log.d(LOG_TAG, "startRssiInspection");
        // The first reading comes one interval after start, not at once.
        handler.postDelayed(inspectTask, INTERVAL_MILLIS);
    }

    /**
     * RSSI測定を停止する. The readings stay in WiFiLog for the disconnect log.
     */
    public static synchronized void stopRssiInspection() {
        if (handler != null) {
            handler.removeCallbacks(inspectTask);
        }
        if (running) {
            Log.d(LOG_TAG, "stopRssiInspection");
        }
        // A run already taken off the queue sees running false in inspect and ends the loop.
        running = false;
    }

    /**
     * 電波強度が切断閾値未満かを判定する.
     * <p>
     * Levels are dBm, so with a border of -80 a level of -85 is under it and -80 is not. The same
     * border applies to 2.4 GHz and 5 GHz; the frequency is only logged.
     *
     * @param frequency 周波数(MHz)
     * @param level     RSSI(dBm)
     * @return 切断閾値未満の場合 true
     */
    public static boolean isUnderBorderValue(int frequency, int level) {
        int border = FringeSettings.getRssiDisconnectBorder();
        boolean isUnder = level < border;
        Log.d(LOG_TAG, String.format("isUnderBorderValue %s | frequency=%s level=%s border=%s", isUnder, frequency, level, border));
        return isUnder;
    }

    /**
     * 1回分の測定.
     *
     * @return 測定を続ける場合 true
     */
    private static synchronized boolean inspect() {
        if (!running) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) PSAApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : WifiUtil.getConnectionInfo(wifiManager);
        if (wifiInfo == null) {
            Log.d(LOG_TAG, "inspect: Wi-Fi未接続のため測定終了");
            return false;
        }

        rssiArray.add(wifiInfo.getRssi());
        // remove(0) takes an int, so it drops the oldest reading by index and keeps the latest 20.
        if (rssiArray.size() > MAX_SAMPLES) {
            rssiArray.remove(0);
        }
        // The log gets the average of all kept readings (up to 20); the judgement below uses only
        // the latest three. E.g. -70, -82, -85, -86: the log gets -80 (-323/4, truncated) and the
        // judgement -84 (-253/3). That is under a -80 border.
        int average = average(rssiArray, rssiArray.size());
        WiFiLog.getInstance().setRssiInspectionInfo(average, rssiArray);

        // With fewer than three readings there is no judgement. The earliest disconnect comes at
        // the third reading, about 15 s after start.
        if (rssiArray.size() < JUDGE_COUNT) {
            return true;
        }
        if (!isUnderBorderValue(wifiInfo.getFrequency(), average(rssiArray, JUDGE_COUNT))) {
            return true;
        }

        String ssid = WifiUtil.trimQuote(wifiInfo.getSSID());
        // Only networks the app registered from the profile are disconnected.
        if (!WifiUtil.isSavedNetwork(ssid)) {
            return true;
        }
        Log.d(LOG_TAG, "切断閾値未満のため切断 " + ssid + " | " + wifiInfo.getBSSID());
        // Recorded before disconnecting, so the disconnect log can name the SSID.
        WiFiLog.getInstance().setAutoDisconnectSsid(ssid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WifiNetworkSuggestionManager.getInstance().disconnect(wifiManager, ssid);
        } else {
            WifiUtil.disableNetwork(wifiManager);
        }
        // After a disconnect the loop ends. Measuring resumes only through a new
        // startRssiInspection.
        return false;
    }

    /**
     * 直近 count 件の平均(端数は0方向に切り捨て).
     */
    private static int average(ArrayList<Integer> values, int count) {
        int from = Math.max(0, values.size() - count);
        long sum = 0;
        for (int i = from; i < values.size(); i++) {
            sum += values.get(i);
        }
        int size = values.size() - from;
        // Truncation toward zero raises a negative average: -80.75 becomes -80, which is not under
        // a -80 border. An empty list gives 0.
        return size == 0 ? 0 : (int) (sum / size);
    }
}
