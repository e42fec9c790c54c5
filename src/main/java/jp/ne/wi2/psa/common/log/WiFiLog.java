/*
 * Builds Wi-Fi analytics events (scan, connection start, authentication ends, reachability check
 * and disconnect) as key/value maps and hands each one to ReproHelper's track, gated by
 * per-category send rules kept in the default SharedPreferences. A logged connection start creates
 * a session id and records the connecting SSID. The later authentication, connect-end and
 * reachability events are sent only while the SSID matches, so a start that is skipped also
 * suppresses them. Disconnects take two calls: wifiConnected or wifiDisconnecting remembers a
 * WifiInfo, and wifiDisconnected logs it, flagged automatic when it matches the SSID given earlier
 * to setAutoDisconnectSsid. Send rules from setWiFiLogSendJudge combine an on/off flag, a monthly
 * maximum reset when the month changes, and a cycle that lets one of every N checks through. Scan
 * results are also stored as JSON so that a connection start can attach the matching scan entry.
 */
package jp.ne.wi2.psa.common.log;

import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.background.model.AccessPointBean;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.DateUtil;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.PackageUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.service.logic.vo.api.TrackSendJudgeVo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Wi-Fiアナリティクスログ
 *
 */
public class WiFiLog {
    private static final String LOG_TAG = "WiFiLog";

    /**
     * Event names passed to track; each log method sends exactly one of these when its checks
     * pass.
     */
    private static final String KEY_EVENT_WIFI_SCAN = "wifi_scan";
    private static final String KEY_EVENT_CONNECT_START = "connect_start";
    private static final String KEY_EVENT_WICERT_END = "wicert_end";
    private static final String KEY_EVENT_WISPR_END = "wispr_end";
    private static final String KEY_EVENT_CONNECT_END = "connect_end";
    private static final String KEY_EVENT_CONNECT_END_CHECK = "connect_end_check";
    private static final String KEY_EVENT_DISCONNECT = "disconnect";

    /**
     * Keys of the event value map; values are mostly strings, and the Wi-Fi info entries hold JSON
     * text.
     */
    private static final String KEY_LOG_SESSION_ID = "session_id";
    private static final String KEY_LOG_USER_ID = "user_id";
    private static final String KEY_LOG_AUTO_DISCONNECT = "auto_disconnect";
    private static final String KEY_LOG_CONNECT_DATE = "connect_date";
    private static final String AUTHENTICATE_RESULT = "authenticate_result";
    private static final String AUTHENTICATE_DETAIL = "authenticate_detail";
    private static final String AUTHENTICATE_TIME = "authenticate_time";
    private static final String KEY_LOG_REACHABLE_RESULT = "reachable_result";
    private static final String KEY_LOG_REACHABLE_DETAIL = "reachable_detail";
    private static final String KEY_LOG_IGNORE_BATTERY_OPTIMIZATIONS = "ignore_battery";
    private static final String KEY_LOG_APP_VERSION = "app_version";
    private static final String KEY_LOG_OS_VERSION = "os_version";
    private static final String KEY_LOG_MODEL_NAME = "model_name";
    private static final String KEY_LOG_MANUFACTURER = "manufacturer";
    private static final String KEY_LOG_DEVICE_ID = "device_id";
    private static final String KEY_LOG_WIFI_INFO = "wifi_info";
    private static final String KEY_LOG_SCAN_WIFI_INFO = "scan_wifi_info";
    private static final String KEY_LOG_AVERAGE_RSSI = "average_rssi";
    private static final String KEY_LOG_RSSI_ARRAY = "rssi_array";

    /**
     * Keys inside the per-network JSON objects; the scan_ prefixed ones belong to the stored scan
     * entry attached to connect_start.
     */
    private static final String KEY_LOG_WIFI_SSID = "ssid";
    private static final String KEY_LOG_WIFI_BSSID = "bssid";
    private static final String KEY_LOG_WIFI_RSSI = "rssi";
    private static final String KEY_LOG_WIFI_FREQUENCY = "frequency";
    private static final String KEY_LOG_SCAN_WIFI_SSID = "scan_ssid";
    private static final String KEY_LOG_SCAN_WIFI_BSSID = "scan_bssid";
    private static final String KEY_LOG_SCAN_WIFI_RSSI = "scan_rssi";
    private static final String KEY_LOG_SCAN_WIFI_FREQUENCY = "scan_frequency";
    private static final String KEY_LOG_SCAN_WIFI_DATE = "scan_date";
    private static final String KEY_LOG_REGIST_WIFI_LIST = "regist_ssid_list";
    private static final String KEY_LOG_RSSI_CONNECT_BORDER = "rssi_connect_border";
    private static final String KEY_LOG_RSSI_DISCONNECT_BORDER = "rssi_disconnect_border";
    private static final String KEY_LOG_RECEIVE_LINK_SPEED = "receive_link_speed";
    private static final String KEY_LOG_TRANSMIT_LINK_SPEED = "transmit_link_speed";
    private static final String KEY_LOG_OPTIMIZE_CONNECT = "optimize_connect";
    private static final String KEY_LOG_OPTIMIZE_DISCONNECT = "optimize_disconnect";
    private static final String KEY_LOG_OPTIMIZE_5G = "optimize_5g";

    /**
     * Read when the singleton is created at class load, so PSAApp's context must already be
     * available; all send rules, counters and the stored scan list live here.
     */
    private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

    /**
     * WifiInfo remembered for the next disconnect log; set by wifiConnected or wifiDisconnecting
     * and cleared after wifiDisconnected logs it.
     */
    private WifiInfo disconnectWifiInfo;
    /**
     * Random UUID made by each logged connect_start and carried in every later event's session_id,
     * scan and disconnect included, until the next start; null before the first.
     */
    private String sessionId;   // 接続単位ID
    /**
     * Unquoted SSID of the connection whose start was logged; end events for any other SSID are
     * dropped, and it is null when the last start was not logged.
     */
    private String connectingSsid;
    /**
     * Compared ignoring quotes in wifiDisconnected and cleared by every call there, logged or not.
     */
    private String autoDisconnectSsid;

    /**
     * Signal figures supplied by setRssiInspectionInfo and sent only with the disconnect event;
     * connectStartLog resets them to -1 and an empty list.
     */
    private int averageRSSI = -1;   // ログ送信用
    private ArrayList<Integer> rssiArray = new ArrayList<>();   // ログ送信用

    /**
     * Eager singleton; the private constructor leaves getInstance as the only way to reach the
     * shared session state.
     */
    private static WiFiLog instance = new WiFiLog();
    public static WiFiLog getInstance() {
        return instance;
    }

    private WiFiLog() { }

    /**
     * Registered network entry built from suggestions or configurations; bssid is null when the
     * source names none.
     */
    public class RegistSsid {
        public String ssid;
        public String bssid;
        RegistSsid(String ssid, String bssid) {
            this.ssid = ssid;
            this.bssid = bssid;
        }
    }

    /**
     * Scan entry persisted as JSON by setScanSsIdList and addScanSsIdList; time carries
     * milliseconds and rssiThreshold is the connect border at save time.
     */
    public class SsidData {
        public String ssid;
        public String bssid;
        public Integer rssi;    // RSSI値
        public Integer frequency;   // 周波数
        public Integer rssiThreshold;   //RSSI閾値
        public String time;
    }

    /**
     * WiFiスキャンログ
     * @param wifiList WiFiスキャン結果
     */
    public void scanLog(ArrayList<AccessPointBean> wifiList) {
        // Once the permission, on/off and monthly checks pass, isSendScanLog also advances the
        // scan cycle counter, so each call counts toward the cycle even when nothing is sent.
        if (!isSendScanLog()) {
            return;
        }

        // イベントログ作成
        ArrayList<JSONObject> wiFiInfoArray = new ArrayList<>();
        // One JSON object per access point; entries whose JSON building fails are skipped, so the
        // indexes used below stay without gaps.
        for (AccessPointBean item : wifiList) {
            JSONObject wiFiInfo = wifiInfoItem(item.getSsid(), item.getBssid(), item.getLevel(), item.getFrequency());
            if (wiFiInfo != null) {
                wiFiInfoArray.add(wiFiInfo);
            }
        }
        // Without a connected WifiInfo the map lacks wifi_info and link speeds; manufacturer and
        // the battery flag are also dropped for this event.
        HashMap<String, Object> eventValues = baseLogInfo();
        eventValues.remove(KEY_LOG_MANUFACTURER);
        eventValues.remove(KEY_LOG_IGNORE_BATTERY_OPTIMIZATIONS);

        // Each network gets its own key wifi_info_0, wifi_info_1 and so on, capped at num. With
        // num 3 and five networks, keys _0 to _2 are sent; the break comes after the put, so even
        // num 0 or less still sends _0.
        int num = ResourceUtil.getInteger(R.integer.repro_track_wifi_info_max_num);
        for (int i = 0; i < wiFiInfoArray.size(); i++) {
            String key = KEY_LOG_WIFI_INFO + "_" + i;
            eventValues.put(key, wiFiInfoArray.get(i).toString());
            if (i + 1 >= num) {
                break;
            }
        }
        // An empty scan is still sent, with wifi_info present as null to mark that no networks
        // were seen.
        if (wiFiInfoArray.size() <= 0) {
            eventValues.put(KEY_LOG_WIFI_INFO, null);
        }

        // イベントログ送信
        Log.d(LOG_TAG + " : " + KEY_EVENT_WIFI_SCAN, eventValues.toString());
        ReproHelper.shared().track(KEY_EVENT_WIFI_SCAN, eventValues);
        // The monthly counter grows only after a send, so checks skipped by the cycle do not use
        // up the maximum.
        addScanLogCount(1);
    }

    /**
     * WiFi接続ログ
     * @param connectInfo 接続先情報
     * @param wifiList 登録済みSSIDリスト
     */
    public void connectStartLog(WifiInfo connectInfo, List<RegistSsid> wifiList) {
        // Taken before any check, so connect_date is the call time with milliseconds.
        Date now = new Date();
        String connectDate = DateUtil.format(now, "yyyy-MM-dd HH:mm:ss.SSS");
        // Clearing connectingSsid on either early return makes the wicert, wispr, connect-end and
        // reachability logs ignore this connection.
        if (connectInfo == null) {
            connectingSsid = null;
            return;
        }
        if (!isSendConnectLog()) {
            connectingSsid = null;
            return;
        }
        // Remembers this info for a later disconnect log, but only on the path where the start
        // event is sent.
        wifiConnected(connectInfo);

        // 接続SSID設定
        connectingSsid = WifiUtil.trimQuote(connectInfo.getSSID());
        // The new id and the reset RSSI data are set before baseLogInfo reads sessionId, so this
        // event already carries the new session.
        sessionId = UUID.randomUUID().toString();
        averageRSSI = -1;   // リセット
        rssiArray = new ArrayList<>();  // リセット

        // イベントログ作成
        HashMap<String, Object> eventValues = baseLogInfo(connectInfo);
        // Attaches the stored scan entry matching this SSID and BSSID; when none matches or Fringe
        // settings are off, String.valueOf turns the null into the text null.
        eventValues.put(KEY_LOG_SCAN_WIFI_INFO,
                String.valueOf(scanWifiInfoItem(getScanSsid(connectingSsid, connectInfo.getBSSID()))));
        // Registered SSIDs with the connected one first, cut to fit the length limit; a null list
        // is sent as the text null.
        eventValues.put(KEY_LOG_REGIST_WIFI_LIST, String.valueOf(registWifiList(wifiList, connectingSsid)));
        eventValues.put(KEY_LOG_CONNECT_DATE, connectDate);

        // イベントログ送信
        Log.d(LOG_TAG + " : " + KEY_EVENT_CONNECT_START, eventValues.toString());
        ReproHelper.shared().track(KEY_EVENT_CONNECT_START, eventValues);
        addConnectLogCount(1);
    }

    /**
     * WiCert完了ログ
     * @param connectInfo 接続先情報
     * @param autoAuthResult 自動認証結果
     * @param autoAuthDetail 自動認証結果詳細
     * @param autoAuthTime 自動認証経過時間（ms）
     */
    public void wicertEndLog(WifiInfo connectInfo, String autoAuthResult, String autoAuthDetail, long autoAuthTime) {
        // Only the connection whose start was logged gets this event: a null info, no logged start
        // or a different unquoted SSID returns silently.
        if (connectInfo == null) {
            return;
        }
        if (connectingSsid == null) {
            return;
        }
        // getSSID can return the name wrapped in quotes; trimming brings it to the form stored in
        // connectingSsid.
        String ssid = WifiUtil.trimQuote(connectInfo.getSSID());
        if (!ssid.equals(connectingSsid)) {
            return;
        }

        // イベントログ作成
        HashMap<String, Object> eventValues = baseLogInfo(connectInfo);
        eventValues.put(AUTHENTICATE_RESULT, autoAuthResult);
        eventValues.put(AUTHENTICATE_DETAIL, autoAuthDetail);
        // Elapsed time goes out as a decimal string of milliseconds, like the other numbers in
        // these maps.
        eventValues.put(AUTHENTICATE_TIME, String.valueOf(autoAuthTime));

        // イベントログ送信
        Log.d(LOG_TAG + " : " + KEY_EVENT_WICERT_END, eventValues.toString());
        ReproHelper.shared().track(KEY_EVENT_WICERT_END, eventValues);
    }

    /**
     * WISPr完了ログ
     * @param connectInfo 接続先情報
     * @param autoAuthResult 自動認証結果
     * @param autoAuthDetail 自動認証結果詳細
     * @param autoAuthTime 自動認証経過時間（ms）
     */
    public void wisprEndLog(WifiInfo connectInfo, String autoAuthResult, String autoAuthDetail, long autoAuthTime) {
        // Gated exactly like wicertEndLog; only the event name differs in what is sent.
        if (connectInfo == null) {
            return;
        }
        if (connectingSsid == null) {
            return;
        }
        String ssid = WifiUtil.trimQuote(connectInfo.getSSID());
        if (!ssid.equals(connectingSsid)) {
            return;
        }

        // イベントログ作成
        HashMap<String, Object> eventValues = baseLogInfo(connectInfo);
        eventValues.put(AUTHENTICATE_RESULT, autoAuthResult);
        eventValues.put(AUTHENTICATE_DETAIL, autoAuthDetail);
        eventValues.put(AUTHENTICATE_TIME, String.valueOf(autoAuthTime));

        // イベントログ送信
        Log.d(LOG_TAG + " : " + KEY_EVENT_WISPR_END, eventValues.toString());
        ReproHelper.shared().track(KEY_EVENT_WISPR_END, eventValues);
    }

    /**
     * 接続完了ログ
     * @param connectInfo 接続先情報
     * @param autoAuthResult 認証結果
     * @param autoAuthDetail 認証結果詳細
     * @param autoAuthTime 認証経過時間（ms）
     */
    public void connectEndLog(WifiInfo connectInfo, String autoAuthResult, String autoAuthDetail, long autoAuthTime) {
        // Same SSID gating as the other end events, so connect_end appears only for a session
        // opened by connect_start.
        if (connectInfo == null) {
            return;
        }
        if (connectingSsid == null) {
            return;
        }
        String ssid = WifiUtil.trimQuote(connectInfo.getSSID());
        if (!ssid.equals(connectingSsid)) {
            return;
        }

        // イベントログ作成
        HashMap<String, Object> eventValues = baseLogInfo(connectInfo);
        eventValues.put(AUTHENTICATE_RESULT, autoAuthResult);
        eventValues.put(AUTHENTICATE_DETAIL, autoAuthDetail);
        eventValues.put(AUTHENTICATE_TIME, String.valueOf(autoAuthTime));

        // イベントログ送信
        Log.d(LOG_TAG + " : " + KEY_EVENT_CONNECT_END, eventValues.toString());
        ReproHelper.shared().track(KEY_EVENT_CONNECT_END, eventValues);
    }

    /**
     * 疎通確認ログ
     * @param connectInfo 接続先情報
     * @param checkResult 疎通結果
     * @param checkDetail 結果詳細
     */
    public void connectEndCheckLog(WifiInfo connectInfo, String checkResult, String checkDetail) {
        // Same gating as the authentication end events.
        if (connectInfo == null) {
            return;
        }
        if (connectingSsid == null) {
            return;
        }
        String ssid = WifiUtil.trimQuote(connectInfo.getSSID());
        if (!ssid.equals(connectingSsid)) {
            return;
        }

        // 文字数制限
        String detail = checkDetail;
        if (detail.length() > 190) {
            detail = detail.substring(0, 190);
        }

        // イベントログ作成
        HashMap<String, Object> eventValues = baseLogInfo(connectInfo);
        eventValues.put(KEY_LOG_REACHABLE_RESULT, checkResult);
        eventValues.put(KEY_LOG_REACHABLE_DETAIL, detail);

        // イベントログ送信
        Log.d(LOG_TAG + " : " + KEY_EVENT_CONNECT_END_CHECK, eventValues.toString());
        ReproHelper.shared().track(KEY_EVENT_CONNECT_END_CHECK, eventValues);
    }

    /**
     * WiFi切断ログ
     * @param disconnectInfo 切断先情報
     * @param autoDisconnect 自動切断か判定フラグ
     */
    private void disconnectLog(WifiInfo disconnectInfo, boolean autoDisconnect) {
        // Reached only from wifiDisconnected after its saved-network check, so sampling is decided
        // last and the cycle counter advances only for saved networks.
        if (!isSendDisconnectLog()) {
            return;
        }

        // イベントログ作成
        HashMap<String, Object> eventValues = baseLogInfo(disconnectInfo);
        eventValues.put(KEY_LOG_AUTO_DISCONNECT, String.valueOf(autoDisconnect));
        // averageRSSI is -1 and the array empty when setRssiInspectionInfo has not run since the
        // last logged connect start.
        eventValues.put(KEY_LOG_AVERAGE_RSSI, String.valueOf(averageRSSI));
        eventValues.put(KEY_LOG_RSSI_ARRAY, String.valueOf(rssiArray));

        // イベントログ送信
        Log.d(LOG_TAG + " : " + KEY_EVENT_DISCONNECT, eventValues.toString());
        ReproHelper.shared().track(KEY_EVENT_DISCONNECT, eventValues);
        addDisconnectLogCount(1);
    }

    /**
     * Wi-Fi接続後呼び出し
     * @param connectInfo 接続先情報
     */
    public void wifiConnected(WifiInfo connectInfo) {
        if (connectInfo == null) {
            return;
        }
        String ssid = connectInfo.getSSID();
        // An empty SSID keeps the previously remembered info; getSSID must not return null here.
        if (ssid.isEmpty()) {
            return;
        }
        disconnectWifiInfo = connectInfo;
    }

    /**
     * Wi-Fi切断時呼び出し
     * @param disconnectInfo 切断先情報
     */
    public void wifiDisconnecting(WifiInfo disconnectInfo) {
        // Overwrites unconditionally; storing null makes the following wifiDisconnected log
        // nothing.
        disconnectWifiInfo = disconnectInfo;
    }

    /**
     * Wi-Fi切断時後呼び出し
     */
    public void wifiDisconnected() {
        // Each early return clears autoDisconnectSsid so a pending automatic flag never carries
        // over; disconnectWifiInfo is kept on the empty-SSID and unsaved-network returns.
        if (disconnectWifiInfo == null) {
            autoDisconnectSsid = null;
            return;
        }
        String ssid = disconnectWifiInfo.getSSID();
        if (ssid.isEmpty()) {
            autoDisconnectSsid = null;
            return;
        }

        String s = WifiUtil.trimQuote(disconnectWifiInfo.getSSID());
        // Quotes are trimmed before WifiUtil's saved-network check.
        if (!WifiUtil.isSavedNetwork(s)) {  // 保存ネットワークのみログ出力する
            autoDisconnectSsid = null;
            return;
        }

        boolean autoDisconnect = false;
        // Automatic means the app named this SSID through setAutoDisconnectSsid before the drop.
        if (autoDisconnectSsid != null && WifiUtil.equalsIgnoreQuote(s, autoDisconnectSsid)) {
            autoDisconnect = true;
        }

        Log.d(LOG_TAG, "wifiDisconnected : " + disconnectWifiInfo.getSSID() + " : " + disconnectWifiInfo.getBSSID()
                + " : " + disconnectWifiInfo.getRssi());
        disconnectLog(disconnectWifiInfo, autoDisconnect);

        // Both fields are cleared after the attempt whether or not disconnectLog's sampling let
        // the event through.
        autoDisconnectSsid = null;
        disconnectWifiInfo = null;
    }

    /**
     * 自動切断前に呼び出しSSIDを設定
     * @param ssid 自動切断するSSID
     */
    public void setAutoDisconnectSsid(String ssid) {
        // Must run before the disconnect happens; wifiDisconnected consumes and clears it.
        autoDisconnectSsid = ssid;
    }

    /**
     * Variant without a connection: wifi_info and both link speeds are left out of the map.
     */
    private HashMap<String, Object> baseLogInfo() {
        return baseLogInfo(null);
    }

    private HashMap<String, Object> baseLogInfo(WifiInfo connectInfo) {
        HashMap<String, Object> eventValues = new HashMap<>();
        // session_id is null until a connect start has been logged.
        eventValues.put(KEY_LOG_SESSION_ID, sessionId);
        eventValues.put(KEY_LOG_USER_ID, MyStatus.getInstance().getAccountUserId());
        if (connectInfo != null) {
            // The connection goes in as JSON text with unquoted SSID, BSSID, RSSI and frequency.
            eventValues.put(KEY_LOG_WIFI_INFO, wifiInfoItem(connectInfo).toString());
        }
        eventValues.put(KEY_LOG_RSSI_CONNECT_BORDER, String.valueOf(FringeSettings.getRssiConnectBorder()));
        eventValues.put(KEY_LOG_RSSI_DISCONNECT_BORDER, String.valueOf(FringeSettings.getRssiDisconnectBorder()));
        // Link speeds exist only on Android Q and later; elsewhere the keys are omitted rather
        // than set to null.
        Integer receiveLinkSpeed = getRxLinkSpeed(connectInfo);
        if (receiveLinkSpeed != null) {
            eventValues.put(KEY_LOG_RECEIVE_LINK_SPEED, receiveLinkSpeed.toString());
        }
        Integer transmitLinkSpeed = getTxLinkSpeed(connectInfo);
        if (transmitLinkSpeed != null) {
            eventValues.put(KEY_LOG_TRANSMIT_LINK_SPEED, transmitLinkSpeed.toString());
        }
        // App and device fields are read fresh for every event.
        String appVersionName = PackageUtil.getVersionName(PSAApp.getContext());
        String osVersion = Build.VERSION.RELEASE;
        String modelName = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String deviceId = AccountUtil.getDeviceId();
        eventValues.put(KEY_LOG_APP_VERSION, appVersionName);
        eventValues.put(KEY_LOG_OS_VERSION, osVersion);
        eventValues.put(KEY_LOG_MODEL_NAME, modelName);
        eventValues.put(KEY_LOG_MANUFACTURER, manufacturer);
        eventValues.put(KEY_LOG_DEVICE_ID, deviceId);
        // Fringe optimisation settings are sent as the strings true or false.
        eventValues.put(KEY_LOG_OPTIMIZE_CONNECT, String.valueOf(FringeSettings.checkWeakNetworkConnect()));
        eventValues.put(KEY_LOG_OPTIMIZE_DISCONNECT, String.valueOf(FringeSettings.checkWeakNetworkConnect()));
        eventValues.put(KEY_LOG_OPTIMIZE_5G, String.valueOf(FringeSettings.isPrioritize5G()));
        boolean ignoring = DeviceUtil.isIgnoringBatteryOptimizations(PSAApp.getContext());
        eventValues.put(KEY_LOG_IGNORE_BATTERY_OPTIMIZATIONS, String.valueOf(ignoring));
        return eventValues;
    }

    /**
     * Converts a connected WifiInfo to the common per-network JSON shape, trimming quotes from the
     * SSID.
     */
    private JSONObject wifiInfoItem(WifiInfo info) {
        if (info == null) {
            return null;
        }
        return wifiInfoItem(WifiUtil.trimQuote(info.getSSID()), info.getBSSID(), info.getRssi(), info.getFrequency());
    }

    private JSONObject scanWifiInfoItem(SsidData ssidData) {
        if (ssidData == null) {
            return null;
        }
        if (!FringeSettings.useFringeSettings()) {  // Fringe設定が無効ならスキャン情報は取得しない
            return null;
        }
        // On JSONException the error is logged and null returned, which the caller sends as the
        // text null.
        try {
            JSONObject obj = new JSONObject();
            obj.put(KEY_LOG_SCAN_WIFI_SSID, ssidData.ssid);
            obj.put(KEY_LOG_SCAN_WIFI_BSSID, ssidData.bssid);
            // Numbers are stored as strings; a missing rssi or frequency becomes the text null.
            obj.put(KEY_LOG_SCAN_WIFI_RSSI, String.valueOf(ssidData.rssi));
            obj.put(KEY_LOG_SCAN_WIFI_FREQUENCY, String.valueOf(ssidData.frequency));
            obj.put(KEY_LOG_SCAN_WIFI_DATE, ssidData.time);
            return obj;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "wifi info item " + e.getMessage());
            return null;
        }
    }

    /**
     * With a null ssid or bssid, org.json's put removes that key instead of storing a null.
     */
    private JSONObject wifiInfoItem(String ssid, String bssid, Integer rssiValue, Integer frequencyValue) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(KEY_LOG_WIFI_SSID, ssid);
            obj.put(KEY_LOG_WIFI_BSSID, bssid);
            obj.put(KEY_LOG_WIFI_RSSI, String.valueOf(rssiValue));
            obj.put(KEY_LOG_WIFI_FREQUENCY, String.valueOf(frequencyValue));
            return obj;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "wifi info item " + e.getMessage());
            return null;
        }
    }

    /**
     * 接続中SSIDを先頭にして、文字数上限を超えないようにする
     */
    private JSONArray registWifiList(List<RegistSsid> wifiList, String connectSsid) {
        // Returns null for a null list; otherwise an array whose JSON text is at most 191
        // characters.
        if (wifiList == null) {
            return null;
        }

        JSONArray array = new JSONArray();
        ArrayList<String> ssidList = new ArrayList<>();
        // First pass puts only the first entry equal to the connected SSID, so it leads the array.
        for (RegistSsid wifi : wifiList) {
            if (wifi.ssid.equals(connectSsid)) {
                array.put(wifi.ssid);
                ssidList.add(wifi.ssid);
                break;
            }
        }
        // Second pass appends the rest once each, skipping anything already added, including the
        // connected SSID.
        for (RegistSsid wifi : wifiList) {
            if (ssidList.contains(wifi.ssid)) {
                continue;
            }
            array.put(wifi.ssid);
            ssidList.add(wifi.ssid);
            // Length is measured on the JSON text. With ten-character SSIDs the text is 13n+1
            // long: 14 entries give 183, the 15th gives 196, so it is removed and 14 remain.
            if (array.toString().length() > 191) {
                array.remove(array.length() - 1);   // 最後の1つを消す
                break;
            }
        }
        return array;
    }

    /**
     * Returns the receive speed in Mbps, or null for a null info or before Q so that baseLogInfo
     * can omit the key.
     */
    private Integer getRxLinkSpeed(WifiInfo info) {
        if (info == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.getRxLinkSpeedMbps();
        }
        return null;
    }

    /**
     * Transmit counterpart of getRxLinkSpeed, with the same null and version rules.
     */
    private Integer getTxLinkSpeed(WifiInfo info) {
        if (info == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.getTxLinkSpeedMbps();
        }
        return null;
    }

    // 以下、分析項目送信判断用
    /**
     * WiFi分析項目送信判定
     * @param judge WiFi分析判定
     */
    public void setWiFiLogSendJudge(TrackSendJudgeVo judge) {
        // Each category is written only when present in judge; an absent one keeps its earlier
        // values. apply updates the in-memory preferences at once, so later reads see the new
        // rules.
        SharedPreferences.Editor editor = preferences.edit();
        if (judge.getScanJudge() != null) {
            editor.putBoolean("LOG_SCAN_IS_SEND", judge.getScanJudge().isSend());
            editor.putLong("LOG_SCAN_MAX_COUNT", judge.getScanJudge().getMaxSendCount());
            editor.putLong("LOG_SCAN_SEND_CYCLE", judge.getScanJudge().getSendCycle());
        }
        if (judge.getConnectJudge() != null) {
            editor.putBoolean("LOG_CONNECT_IS_SEND", judge.getConnectJudge().isSend());
            editor.putLong("LOG_CONNECT_MAX_COUNT", judge.getConnectJudge().getMaxSendCount());
            editor.putLong("LOG_CONNECT_SEND_CYCLE", judge.getConnectJudge().getSendCycle());
        }
        if (judge.getDisconnectJudge() != null) {
            editor.putBoolean("LOG_DISCONNECT_IS_SEND", judge.getDisconnectJudge().isSend());
            editor.putLong("LOG_DISCONNECT_MAX_COUNT", judge.getDisconnectJudge().getMaxSendCount());
            editor.putLong("LOG_DISCONNECT_SEND_CYCLE", judge.getDisconnectJudge().getSendCycle());
        }
        editor.apply();
    }

    /**
     * WiFiスキャン分析項目を使うか判定
     */
    public boolean useWiFiScan() {
        // Public check that also triggers the monthly reset; it ignores the send cycle, which
        // isSendScanLog adds on top.
        if (!MyStatus.getInstance().permissionAnalysis()) {   // アナリティクス拒否なら送信しない
            Log.d(LOG_TAG, "scan isSend = false (permissionAnalysis=false)");
            return false;
        }
        boolean isSend = preferences.getBoolean("LOG_SCAN_IS_SEND", false);
        if (!isSend) {  // OFFなら送らない
            return false;
        }
        // Reset runs before the count is read, so the first check in a new month starts from zero.
        resetCountIfNeeded();
        long maxCount = preferences.getLong("LOG_SCAN_MAX_COUNT", 0);   // 最大カウント数
        long count = preferences.getLong("LOG_SCAN_COUNT", 0);   // 現在のカウント数
        Log.d(LOG_TAG, "scan count = " + count + " / " + maxCount);

        // Missing keys read as 0, so with no stored maximum nothing is sent.
        if (maxCount <= count) {    // 上限値を超えたので送らない
            return false;
        }
        return isSend;
    }

    /**
     * WiFiスキャン分析項目のログを送信するか判定
     * 最大カウント数と送信サイクルでログ送信するか判定する
     */
    private boolean isSendScanLog() {
        if (!useWiFiScan()) {
            return false;
        }

        // The counter runs 1 to sendCycle and sends only on 1. With sendCycle 3 and a stored 0,
        // checks give 1 (send), 2 and 3, then 3 reaches the cycle and resets to 1, which sends
        // again. A sendCycle of 0 or 1 sends on every check.
        long sendCycle = preferences.getLong("LOG_SCAN_SEND_CYCLE", 0);   // 送信サイクル
        long cycleCount = preferences.getLong("LOG_SCAN_CYCLE_COUNT", 0);   // 送信サイクルカウント
        if (sendCycle <= cycleCount) {
            cycleCount = 0;
        }
        long count = cycleCount + 1;  // 送信サイクルカウント加算
        boolean isSend = false;
        if (count <= 1) {   // サイクルカウントが1以下の場合送信
            isSend = true;
        }
        Log.d(LOG_TAG, "scan cycle isSend = " + isSend + " count = " + count + " / " +sendCycle );

        // The new cycle count is saved whether or not this check sends.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LOG_SCAN_CYCLE_COUNT", count);   // 送信サイクルカウント更新
        editor.apply();
        return isSend;
    }

    /**
     * WiFi接続分析項目のログを送信するか判定
     * 最大カウント数と送信サイクルでログ送信するか判定する
     */
    private boolean isSendConnectLog() {
        // Same order as the scan rules: permission, on/off, monthly maximum, then cycle; the cycle
        // counter advances only after the maximum check passes.
        if (!MyStatus.getInstance().permissionAnalysis()) {   // アナリティクス拒否なら送信しない
            Log.d(LOG_TAG, "connect isSend = false (permissionAnalysis=false)");
            return false;
        }
        boolean isSend = preferences.getBoolean("LOG_CONNECT_IS_SEND", false);
        if (!isSend) {  // OFFなら送らない
            return false;
        }
        resetCountIfNeeded();
        long maxCount = preferences.getLong("LOG_CONNECT_MAX_COUNT", 0);   // 最大カウント数
        long count = preferences.getLong("LOG_CONNECT_COUNT", 0);   // 現在のカウント数
        Log.d(LOG_TAG, "connect count = " + count + " / " + maxCount);
        if (maxCount <= count) {    // 上限値を超えたので送らない
            return false;
        }
        long sendCycle = preferences.getLong("LOG_CONNECT_SEND_CYCLE", 0);   // 送信サイクル
        long cycleCount = preferences.getLong("LOG_CONNECT_CYCLE_COUNT", 0);   // 送信サイクルカウント
        // One of every sendCycle checks sends; with 0 or 1 every check does.
        if (sendCycle <= cycleCount) {
            cycleCount = 0;
        }
        long cycle = cycleCount + 1;  // 送信サイクルカウント加算
        isSend = false;
        if (cycle <= 1) {   // サイクルカウントが1以下の場合送信
            isSend = true;
        }
        Log.d(LOG_TAG, "connect cycle isSend = " + isSend + " count = " + cycle + " / " +sendCycle );

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LOG_CONNECT_CYCLE_COUNT", cycle);   // 送信サイクルカウント保存
        editor.apply();
        return isSend;
    }

    /**
     * WiFi切断分析項目のログを送信するか判定
     * 最大カウント数と送信サイクルでログ送信するか判定する
     */
    private boolean isSendDisconnectLog() {
        // Same rules as isSendConnectLog, applied to the disconnect keys.
        if (!MyStatus.getInstance().permissionAnalysis()) {   // アナリティクス拒否なら送信しない
            Log.d(LOG_TAG, "disconnect isSend = false (permissionAnalysis=false)");
            return false;
        }
        boolean isSend = preferences.getBoolean("LOG_DISCONNECT_IS_SEND", false);
        if (!isSend) {  // OFFなら送らない
            return false;
        }
        resetCountIfNeeded();
        long maxCount = preferences.getLong("LOG_DISCONNECT_MAX_COUNT", 0);   // 最大カウント数
        long count = preferences.getLong("LOG_DISCONNECT_COUNT", 0);   // 現在のカウント数
        Log.d(LOG_TAG, "disconnect count = " + count + " / " + maxCount);
        if (maxCount <= count) {    // 上限値を超えたので送らない
            return false;
        }
        long sendCycle = preferences.getLong("LOG_DISCONNECT_SEND_CYCLE", 0);   // 送信サイクル
        long cycleCount = preferences.getLong("LOG_DISCONNECT_CYCLE_COUNT", 0);   // 送信サイクルカウント
        if (sendCycle <= cycleCount) {
            cycleCount = 0;
        }
        long cycle = cycleCount + 1;  // 送信サイクルカウント加算
        isSend = false;
        if (cycle <= 1) {   // サイクルカウントが1以下の場合送信
            isSend = true;
        }
        Log.d(LOG_TAG, "disconnect cycle isSend = " + isSend + " count = " + cycle + " / " +sendCycle );

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LOG_DISCONNECT_CYCLE_COUNT", cycle);   // 送信サイクルカウント保存
        editor.apply();
        return isSend;
    }

    /**
     * WiFiスキャン分析項目カウント数プラス
     */
    private void addScanLogCount(int count) {
        // Non-positive increments are ignored; callers pass 1 after each tracked event.
        if (count <= 0) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        long current = preferences.getLong("LOG_SCAN_COUNT", 0);   // 現在のカウント数
        long new_count = current + count;
        editor.putLong("LOG_SCAN_COUNT", new_count);   // 現在のカウント数を新しくする
        Log.d(LOG_TAG, "scan count up = " + new_count);
        editor.apply();
    }

    /**
     * WiFi接続分析項目カウント数プラス
     */
    private void addConnectLogCount(int count) {
        // Adds to the connect count read back by isSendConnectLog's monthly limit.
        if (count <= 0) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        long current = preferences.getLong("LOG_CONNECT_COUNT", 0);   // 現在のカウント数
        long new_count = current + count;
        editor.putLong("LOG_CONNECT_COUNT", new_count);   // 現在のカウント数を新しくする
        Log.d(LOG_TAG, "connect count up = " + new_count);
        editor.apply();
    }

    /**
     * WiFi切断分析項目カウント数プラス
     */
    private void addDisconnectLogCount(int count) {
        // Adds to the disconnect count read back by isSendDisconnectLog's monthly limit.
        if (count <= 0) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        long current = preferences.getLong("LOG_DISCONNECT_COUNT", 0);   // 現在のカウント数
        long new_count = current + count;
        editor.putLong("LOG_DISCONNECT_COUNT", new_count);   // 現在のカウント数を新しくする
        Log.d(LOG_TAG, "disconnect count up = " + new_count);
        editor.apply();
    }

    /**
     * WiFi分析項目現在のカウント数リセット
     * 毎月リセットする
     */
    private void resetCountIfNeeded() {
        // The stored value is yyyy/MM/dd; its first seven characters give year/month for
        // comparison with the current one.
        Date now = new Date();
        String date = DateUtil.format(now, "yyyy/MM/dd");
        String current = preferences.getString("LOG_COUNT_RESET_DATE", "");   // 現在のカウント数リセット日
        // The first call ever only records today and leaves all counts as they are.
        if (current.isEmpty()) {    // 空ならリセット日保存
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("LOG_COUNT_RESET_DATE", date);
            editor.apply();
            return;
        }
        // 年月が変更された時
        String currentYearMonth = DateUtil.format(now, "yyyy/MM");
        // Any different month, earlier or later, resets all three monthly counts and stores today;
        // the cycle counters are not reset.
        if (currentYearMonth.equals(current.substring(0, 7))) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LOG_COUNT_RESET_DATE", date);
        editor.putLong("LOG_SCAN_COUNT", 0);
        editor.putLong("LOG_CONNECT_COUNT", 0);
        editor.putLong("LOG_DISCONNECT_COUNT", 0);
        editor.apply();
        Log.d(LOG_TAG, "count reset!! date = " + date);
    }

    /**
     * スキャン結果保存
     * @param wifiList スキャン結果
     */
    public void setScanSsIdList(ArrayList<AccessPointBean> wifiList) {
        // Replaces the whole stored list; every entry gets the connect border read once for this
        // batch.
        ArrayList<SsidData> saveList = new ArrayList<>();
        Integer rssiThreshold = FringeSettings.getRssiConnectBorder();
        for (AccessPointBean wifi : wifiList) {
            SsidData data = new SsidData();
            data.ssid = wifi.getSsid();
            data.bssid = wifi.getBssid();
            data.rssi = wifi.getLevel();
            data.frequency = wifi.getFrequency();
            data.rssiThreshold = rssiThreshold;
            // Same timestamp format as connect_date, so scan and connect times can be compared.
            data.time = DateUtil.format(wifi.getScanDate(), "yyyy-MM-dd HH:mm:ss.SSS");
            saveList.add(data);
        }
        Gson gson = new Gson();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_DATA_SAVE_SSID_LIST, gson.toJson(saveList));
        editor.apply();
    }
    /**
     * Preference key holding the Gson JSON of the stored scan list.
     */
    private static final String KEY_DATA_SAVE_SSID_LIST = "KEY_DATA_SAVE_SSID_LIST";
    /**
     * スキャン結果保存
     * @param accessPointBean スキャン結果単独
     */
    public void addScanSsIdList(AccessPointBean accessPointBean) {
        if (accessPointBean == null) {
            return;
        }
        // Appends without removing duplicates, so the list grows until setScanSsIdList replaces
        // it, and getScanSsid returns the earliest match.
        ArrayList<SsidData> saveList = getScanSsidList();
        Integer rssiThreshold = FringeSettings.getRssiConnectBorder();
        SsidData data = new SsidData();
        data.ssid = accessPointBean.getSsid();
        data.bssid = accessPointBean.getBssid();
        data.rssi = accessPointBean.getLevel();
        data.frequency = accessPointBean.getFrequency();
        data.rssiThreshold = rssiThreshold;
        data.time = DateUtil.format(accessPointBean.getScanDate(), "yyyy-MM-dd HH:mm:ss.SSS");
        saveList.add(data);
        Gson gson = new Gson();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_DATA_SAVE_SSID_LIST, gson.toJson(saveList));
        editor.apply();
    }

    /**
     * スキャン結果取得
     */
    private ArrayList<SsidData> getScanSsidList() {
        Type type = new TypeToken<List<SsidData>>(){}.getType();
        Gson gson = new Gson();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // A missing key reads as an empty JSON array; a null parse result also falls back to an
        // empty list.
        String str = prefs.getString(KEY_DATA_SAVE_SSID_LIST, "[]");
        ArrayList<SsidData> saveList = gson.fromJson(str, type);
        if (saveList != null) {
            return saveList;
        }
        return new ArrayList<>();
    }

    /**
     * スキャン結果をSSID/BSSIDから探して取得
     */
    private SsidData getScanSsid(String ssid, String bssid) {
        // No connecting SSID means no stored scan entry can be attached.
        if (ssid == null) {
            return null;
        }

        ArrayList<SsidData> saveList = getScanSsidList();
        for (SsidData data : saveList) {
            // SSID must match exactly; stored entries keep the names as the scan reported them.
            if (!data.ssid.equals(ssid)) {
                continue;
            }
            // BSSID narrows the match only when both sides have one; otherwise the first entry
            // with the SSID wins.
            if (data.bssid != null && bssid != null) { // どちらかのbssidがnullならチェックしない
                if (!data.bssid.equals(bssid)) {
                    continue;
                }
            }
            return data;
        }
        return null;
    }

    /**
     * 登録済みのSSIDリスト取得
     * APIバージョンによって取得方法が変わる
     */
    public List<RegistSsid> getRegistSSIDList(WifiManager manager) {
        // At most one branch runs: above Q the app's own network suggestions unless the
        // manufacturer is excluded, below Q the configured networks. On Q itself, or with an
        // excluded manufacturer, the list stays empty.
        List<RegistSsid> list = new ArrayList<>();
        // Any exception is logged and the list built so far, usually empty, is returned.
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !DeviceUtil.isIgnoringSuggestionManufacturer()) {
                // getNetworkSuggestions returns the suggestions this app added.
                List<WifiNetworkSuggestion> suggestionList = manager.getNetworkSuggestions();
                list = createRegistSuggestionItem(suggestionList);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                List<WifiConfiguration> configurationList = manager.getConfiguredNetworks();
                list = createRegistConfigurationItem(configurationList);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("getRegistSSIDList Error: %s", e.getMessage()));
        }
        return list;
    }

    /**
     * APIQより上の方式での処理
     * 保存ネットワークのセットのみ作成する。
     */
    private List<RegistSsid> createRegistSuggestionItem(List<WifiNetworkSuggestion> list) {
        List<RegistSsid> registSsidList = new ArrayList<>();
        if (list == null) {
            return registSsidList;
        }

        for (WifiNetworkSuggestion suggestion : list) {
            // Only suggestions whose unquoted SSID WifiUtil reports as saved are kept; BSSID is
            // the MAC text when the suggestion names one.
            String ssid = WifiUtil.trimQuote(suggestion.getSsid());
            if (!WifiUtil.isSavedNetwork(ssid)) {  // 保存ネットワークのみログ出力する
                continue;
            }

            String bssid = null;
            if (suggestion.getBssid() != null) {
                bssid = suggestion.getBssid().toString();
            }

            registSsidList.add(new RegistSsid(ssid, bssid));
        }
        return registSsidList;
    }

    /**
     * APIQ未満の方式での処理
     * 保存ネットワークのセットのみ作成する。
     */
    private List<RegistSsid> createRegistConfigurationItem(List<WifiConfiguration> list) {
        List<RegistSsid> registSsidList = new ArrayList<>();
        if (list == null) {
            return registSsidList;
        }

        for (WifiConfiguration config : list) {
            // Same saved-network filter for configured networks, keeping the configuration's BSSID
            // as given.
            String ssid = WifiUtil.trimQuote(config.SSID);
            if (!WifiUtil.isSavedNetwork(ssid)) {  // 保存ネットワークのみログ出力する
                continue;
            }

            registSsidList.add(new RegistSsid(ssid, config.BSSID));
        }
        return registSsidList;
    }

    /**
     * Stores the signal figures for the next disconnect event; the list is copied, so later
     * changes by the caller do not reach the event, and a null list throws.
     */
    public void setRssiInspectionInfo(int averageRSSI, ArrayList<Integer> rssiArray) {
        this.averageRSSI = averageRSSI;
        this.rssiArray = new ArrayList<>(rssiArray);
    }
}
