/*
 * Wraps Android's WifiManager and ConnectivityManager for SSID lookups, and classifies SSIDs
 * against fixed name lists and against lists kept as JSON in the default SharedPreferences. SSIDs
 * from the platform arrive wrapped in double quotes, so quote, trimQuote and equalsIgnoreQuote
 * normalise them before most comparisons, while switch-based checks such as isEap compare the raw
 * text. The stored free Wi-Fi list read by getWifiAuthInfo feeds isFreeWifi, isWifiAuthWebApi,
 * isWi2Wifi and isWi2Secure. communicationAmountCalculate keeps running traffic counters and the
 * current and previous SSID in preferences, and adds each interval's byte delta to a per-month
 * total chosen by the network that was connected during that interval.
 */
package jp.ne.wi2.psa.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.service.logic.vo.api.UpdateVo;
import jp.ne.wi2.psa.service.logic.vo.wifi.SsidVo;

/**
 * Wi-Fi関連のユーティリティクラス.
 */
public final class WifiUtil {
    /** ログ用タグ */
    private static final String LOG_TAG = "WifiUtil";

    /**
     * プライベートコンストラクタ.<br>
     * ユーティリティクラスのため、インスタンス化禁止.
     */
    private WifiUtil() {
    }

    /**
     * WifiManagerを取得します.
     *
     * @param context コンテキスト
     * @return WifiManager
     */
    public static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * WifiConfigurationを取得します.
     *
     * @param wifiManager WifiManager
     * @param ssid        SSID
     * @return 対象SSIDのWifiConfiguration
     */
    public static WifiConfiguration getWifiConfiguration(WifiManager wifiManager, String ssid) {
        // 接続可能なネットワークの一覧を取得
        List<WifiConfiguration> configurations = getConfiguredNetworks(wifiManager);
        // getConfiguredNetworks may return null, and that case is reported the same way as no
        // match.
        if (configurations == null) {
            return null;
        }

        // 対象のSSIDを見つけたら返却
        for (WifiConfiguration configuration : configurations) {
            // Configured SSIDs are stored with surrounding quotes, so both sides are compared with
            // quotes stripped; a stored quoted Wi2 matches the argument Wi2.
            if (equalsIgnoreQuote(configuration.SSID, ssid)) {
                return configuration;
            }
        }

        return null;
    }

    /**
     * 構成済みネットワークの一覧を取得します.
     * <br>
     * nullになる場合があります。
     *
     * @param wifiManager wifiManager
     * @return WifiConfiguration一覧
     */
    public static List<WifiConfiguration> getConfiguredNetworks(WifiManager wifiManager) {
        // 注意 : WifiConfiguration の SSID は前後に " がある状態
        return wifiManager.getConfiguredNetworks();
    }

    /**
     * Wi-Fi接続確立時の情報である、WifiInfoを取得します。
     * <br>SSIDが取得できない場合はnullを返します。
     *
     * @param wifiManager wifiManager
     * @return WifiInfo
     */
    public static WifiInfo getConnectionInfo(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }

        // Stripping quotes first lets the placeholder checks below compare plain text.
        String ssid = trimQuote(wifiInfo.getSSID());
        // SSIDが未取得の場合、nullとして扱う
        if ("<unknown ssid>".equals(ssid) || StringUtil.isBlank(ssid) || "0x".equals(ssid)) {
            return null;
        }
        return wifiInfo;
    }

    /**
     * 周辺のScanResultを取得します.
     *
     * @param wifiManager wifiManager
     * @return ScanResult一覧
     */
    public static List<ScanResult> getScanResults(WifiManager wifiManager) {
        // ScanResults
        List<ScanResult> scanResults;
        try {
            scanResults = wifiManager.getScanResults();
        } catch (SecurityException se) {
            // アプリに権限がない場合、例外をスローすることなく、スキャン結果を空としてreturn。
            Log.w(LOG_TAG, "WifiManagerよりScanResultの取得が失敗しました。"
                    + "おそらくアプリに権限が付与されていません。"
                    + "設定->アプリ->ギガぞうを確認してください。");
            // Both a permission failure and a null list become a new empty list, so callers can
            // iterate the result without null checks.
            return new ArrayList<>();
        }
        // nullの場合も空として返却
        if (scanResults == null) {
            return new ArrayList<>();
        }
        return scanResults;
    }

    /**
     * 現在接続しているネットワークを無効化します.
     *
     * @param wifiManager WifiManager
     */
    public static void disableNetwork(WifiManager wifiManager) {
        // Uses the network id of the current connection, so only that saved network is disabled.
        wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
    }

    /**
     * SSIDのクォートを判定します.<br>
     * ".AndroidWifi"のような場合はクォートなしとみなします.
     *
     * @param ssid SSID
     * @return 引用符で囲われている場合はtrue
     */
    private static boolean isQuoted(String ssid) {
        // Both ends must be quote characters and the length at least two, so a lone quote is not
        // treated as quoted but a pair of quotes alone is; a leading dot or any other character
        // does not count.
        return ssid != null && 2 <= ssid.length()
                && ssid.charAt(0) == '"'
                && ssid.charAt(ssid.length() - 1) == '"';
    }


    /**
     * SSIDをクォートで囲みます.<br>
     * ".AndroidWifi"のような場合も「"」で囲み「".AndroidWifi"」として返します.
     *
     * @param str SSID
     * @return クォートで囲われたSSID
     */
    public static String quote(String str) {
        // Input that is already quoted is returned as is, so quoting twice never adds a second
        // pair.
        if (isQuoted(str)) {
            return str;
        }
        return "\"" + str + "\"";
    }

    /**
     * 引用符で囲われてるSSIDを解除します
     *
     * @param str SSID
     * @return 引用符が解除されたSSID
     */
    public static String trimQuote(String str) {
        if (isQuoted(str)) {
            // Removes exactly one outer pair: Wi2 in quotes becomes Wi2, and a pair of quotes
            // alone becomes an empty string.
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * 引用符を無視したSSIDの比較を行う.
     * <br>
     * 引用符を取って、 s1.equals(s2) の結果を戻す
     *
     * @param s1 SSID
     * @param s2 SSID
     * @return true : 対象一致
     */
    public static boolean equalsIgnoreQuote(String s1, String s2) {

        // Null on either side gives false, even when both are null.
        if (s1 == null || s2 == null) {
            return false;
        }
        // Either side may be quoted or bare; a quoted Wi2 equals a bare Wi2.
        return trimQuote(s1).equals(trimQuote(s2));
    }

    /**
     * Free Wi-FiのSSIDかどうかを判定します.
     *
     * @param ssid 対象となるSSID
     * @return true : Free Wi-Fiのssid
     */
    public static boolean isFreeWifi(String ssid) {
        // Any exception while reading or matching the stored list is logged and ends in false, and
        // the fixed name below is then not checked.
        try {
            List<UpdateVo.WifiAuthInfo.Ssid> list = getWifiAuthInfo();

            // The stored free Wi-Fi list is checked first against the unquoted SSID; the literal
            // name below still matches when the list is empty.
            for (UpdateVo.WifiAuthInfo.Ssid s : list) {
                if (s.ssidName.equals(WifiUtil.trimQuote(ssid))) {
                    return true;
                }
            }

            return "Wi2_free".equals(WifiUtil.trimQuote(ssid));
        } catch (Exception e) {
            Log.w(LOG_TAG, "Free Wi-Fi List get Failed", e);
        }
        return false;
    }

    /**
     * 基本会員かどうかを判定します.
     *
     * @param serviceId サービスID.
     * @return 基本会員の場合はtrue, 基本会員ではない場合はfalse
     */
    public static boolean isBasicMember(String serviceId) {
        // Only the exact string 3 counts; null or any other id is not a basic member.
        return "3".equals(serviceId);
    }

    /**
     * 基本会員で利用できないWi-Fiの場合、trueとする
     *
     * @param ssid SSID
     * @return true : 基本会員で利用できないSSID
     */
    private static boolean isBasicMemberUnavailableConnect(String ssid) {
        // Compared without stripping quotes, so the caller must pass an unquoted SSID.
        return isEap(ssid) || "0000Wi2".equals(ssid);
    }

    /**
     * Wi-Fi接続可否判定.
     * <br>
     * 基本会員でEAPの場合は false.
     * <br>
     * 基本会員でサービスIDが保存されていない場合、一部のSSIDは false.
     *
     * @param ssid          not null
     * @param memberService memberService
     * @return true 接続可能
     */
    public static boolean isAvailableSSID(String ssid, String memberService) {
        // Basic members are refused every SSID that isEap accepts, plus the one fixed name in
        // isBasicMemberUnavailableConnect.
        if (isBasicMember(memberService) && isBasicMemberUnavailableConnect(ssid)) {
            Log.d(LOG_TAG, "基本会員では接続不可 SSID:" + ssid);
            return false;
        }

        // Same service id as isBasicMember. For these three SSIDs the result depends on whether
        // SERVICE_ID holds a non-zero int, and the default of 0 means a missing value also gives
        // false. The switch needs a non-null ssid.
        if ("3".equals(memberService)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
            switch (ssid) {
                case "wifi_square":
                case "Wi2":
                case "Wi2_club":
                    return sharedPreferences.getInt("SERVICE_ID", 0) != 0x0;
                default:
                    break;
            }
        }
        // Every other combination, including a null memberService, is allowed.
        return true;
    }

    /**
     * プレミアムのSSIDの場合、trueを返す
     *
     * @param ssid SSID
     * @return true : プレミアムのSSID
     */
    public static boolean isPremiumSSID(String ssid) {
        if (ssid == null) {
            return false;
        }
        // Exact, case-sensitive match without stripping quotes.
        switch (ssid) {
            case "Wi2premium":
            case "Wi2premium_club":
                return true;
            default:
                return false;
        }
    }

    /**
     * EAPのSSIDかどうかを判定します.
     *
     * @param ssid SSID
     * @return true ：EAPのSSID
     */
    public static boolean isEap(String ssid) {
        if (ssid == null) {
            // Null is logged as an error and treated as not EAP.
            Log.e(LOG_TAG, "isEap: SSID is NULL");
            return false;
        }
        // No quotes are stripped here, so callers such as existsNetworkSetting remove them before
        // calling.
        switch (ssid) {
            case "Wi2eap":
            case "au_Wi-Fi2":
            case "Beach WiFi":
                return true;
            default:
                return false;
        }
    }

    /**
     * PasspointのSSIDかどうかを判定します.
     *
     * @param ssid SSID
     * @return true ：PasspointのSSID
     */
    public static boolean isPasspoint(String ssid) {
        if (ssid == null) {
            return false;
        }
        // Unlike isEap, quotes are stripped first, so a quoted SSID from a WifiConfiguration also
        // matches.
        ssid = trimQuote(ssid);
        switch (ssid) {
            case "TOKYO_FREE_Wi-Fi":
            case "cityroam":
                return true;
            default:
                return false;
        }
    }

    /**
     * WISPrでログイン操作が必要なWi-Fiかを判定します.
     *
     * @param ssid ssid
     * @return true : WISPrでログインするSSID
     */
    public static boolean isWifiAuthWISPr(String ssid) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // Because && binds tighter than ||, the SETTING_FREE_WIFI preference gates only the
        // Wi2_free case, and the other names always match. Comparison is exact, without stripping
        // quotes.
        return "Wi2".equals(ssid)
                || sharedPreferences.getBoolean("SETTING_FREE_WIFI", false) && "Wi2_free".equals(ssid)
                || "wifi_square".equals(ssid)
                || "Wi2premium".equals(ssid)
                || "Wi2_club".equals(ssid)
                || "Wi2premium_club".equals(ssid)
                || "0000Wi2".equals(ssid);
    }

    /**
     * WebAPIでログイン操作が必要なWi-Fiかを判定します.
     * <br>Free Wi-Fi設定がONの場合のみ対象とする.
     *
     * @param ssid ssid
     * @return true : WebAPIでログインするSSID
     */
    public static boolean isWifiAuthWebApi(String ssid) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // With the free Wi-Fi setting off no SSID qualifies, even one that is in the stored list.
        if (!sharedPreferences.getBoolean("SETTING_FREE_WIFI", false)) {
            return false;
        }
        List<UpdateVo.WifiAuthInfo.Ssid> list = getWifiAuthInfo();
        for (UpdateVo.WifiAuthInfo.Ssid s : list) {
            // ssid is the receiver of equals, so it must not be null; a stored entry with a null
            // name simply fails to match.
            if (ssid.equals(s.ssidName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wi2の会員用SSIDかどうか判定します.
     *
     * @param ssid ssid
     * @return true : Wi2の会員用SSID
     */
    public static boolean isWi2MemberWifi(String ssid) {
        // Quotes are removed before the switch, so quoted and bare forms match alike; the argument
        // must not be null.
        ssid = trimQuote(ssid);
        switch (ssid) {
            case "wifi_square":
            case "Wi2eap":
            case "au_Wi-Fi2":
            case "Beach WiFi":
            case "Wi2":
            case "Wi2premium":
            case "0000Wi2":
            case "00000JAPAN":
            case "Wi2_club":
            case "Wi2_free":
            case "Wi2premium_club":
                return true;
            default:
                return false;
        }
    }

    /**
     * Wi2のSSIDかどうかを判定します.
     * <br>会員用SSIDと、保存済みのFree Wi-FiのSSIDが対象.
     *
     * @param targetSSID ssid
     * @return true : Wi2のSSID
     */
    public static boolean isWi2Wifi(String targetSSID) {
        // The fixed member names are tried first; otherwise the SSID counts if it appears in the
        // stored free Wi-Fi list, compared without quotes.
        if (isWi2MemberWifi(targetSSID)) {
            return true;
        }
        List<UpdateVo.WifiAuthInfo.Ssid> ssidList = getWifiAuthInfo();
        for (UpdateVo.WifiAuthInfo.Ssid ssid : ssidList) {
            if (ssid.ssidName.equals(WifiUtil.trimQuote(targetSSID))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存済みのSSIDリストに含まれるかを判定します.
     *
     * @param ssid ssid
     * @return true : リスト中に対象のSSIDがある場合
     */
    public static boolean isSavedNetwork(String ssid) {
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // The list is kept as JSON under WI2_SSID_LIST, and a missing key parses from an empty
        // array to an empty list.
        String json = sharedPreferences.getString("WI2_SSID_LIST", "[]");
        ArrayList<SsidVo> ssidList = gson.fromJson(json, new TypeToken<List<SsidVo>>() {
        }.getType());
        for (SsidVo s : ssidList) {
            // ssidStr is compared exactly, so the quoting must match the way the entries were
            // saved.
            if (s.ssidStr.equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存済みのFree Wi-FiのSSID情報リストを返します.
     *
     * @return SSID情報リスト
     */
    public static List<UpdateVo.WifiAuthInfo.Ssid> getWifiAuthInfo() {
        // Starts as an empty list, so a read or parse failure still returns a usable list instead
        // of throwing.
        List<UpdateVo.WifiAuthInfo.Ssid> list = new ArrayList<>();
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
            Gson gson = new Gson();
            // The stored value is a JSON array of Ssid entries, and the default empty array yields
            // an empty list when nothing has been saved.
            String info = sharedPreferences.getString("AGREE_FREE_WIFI_SSID_LIST", "[]");
            list = gson.fromJson(info, new TypeToken<List<UpdateVo.WifiAuthInfo.Ssid>>() {
            }.getType());
        } catch (Exception e) {
            Log.w(LOG_TAG, "Free Wi-Fi List get Failed", e);
        }
        return list;
    }

    /**
     * Wi2のSSIDが暗号化されているかを判定します.
     *
     * @param targetSSID not null
     * @return true 暗号化 SSID false セキュリティーなし SSID
     */
    public static boolean isWi2Secure(String targetSSID) {
        // The fixed names are compared as given, without stripping quotes, and targetSSID must not
        // be null for the switch.
        switch (targetSSID) {
            case "Wi2eap":
            case "au_Wi-Fi2":
            case "Beach WiFi":
            case "0000Wi2":
            case "Wi2_club":
            case "Wi2premium_club":
                return true;
            default:
                // Any other SSID is secure only if a stored free Wi-Fi entry with the same
                // unquoted name has its secure flag set; an entry with secure false, or no entry
                // at all, gives false.
                List<UpdateVo.WifiAuthInfo.Ssid> list = getWifiAuthInfo();
                for (UpdateVo.WifiAuthInfo.Ssid info : list) {
                    if (info.ssidName.equals(trimQuote(targetSSID)) && info.secure) {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * Wi-Fiでネットワーク接続されているかを判定します.
     *
     * @param context context
     * @return true : Wi-Fi接続中の場合
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // All three must hold: an active network exists, it is connected, and its type is Wi-Fi. A
        // connection still in progress, or a connection over mobile, gives false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Wi-Fi /Mobileの通信量を加算する.
     */
    public static void addRxTxBytes() {
        WifiManager wifiManager = (WifiManager) PSAApp.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // WifiInfo を保持
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Nothing is cleared or counted when there is no connection info.
        if (wifiInfo == null) {
            return;
        }
        // 通信量情報をクリア
        PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit()
                .remove("TRAFFIC_INFO")
                .apply();
        // TRAFFIC_INFO has been removed at this point, but the baselines and SSID history used by
        // the calculation are kept.
        communicationAmountCalculate(wifiInfo);
    }

    /**
     * Wi-Fi/Mobileの通信量を加算する.
     *
     * @param wifiInfo WifiInfo
     */
    public static void communicationAmountCalculate(WifiInfo wifiInfo) {
        boolean vpnActive = false;
        try {
            // A VPN is assumed when any interface that is up has a name of tun followed by digits,
            // such as tun0; any failure while listing interfaces leaves vpnActive false.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.isUp() && intf.getName().matches("tun[0-9]+")) {
                    vpnActive = true;
                }
            }
        } catch (Exception e) {
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 現在のSSID
        String nowSSID = trimQuote(wifiInfo.getSSID());
        // Wi-Fi接続中か.
        boolean nowSSIDIsWifi = isWifiConnected(PSAApp.getContext());
        // 今月の西暦と月の文字列を取得.
        Calendar date = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

        // The year-month key is formatted in Asia/Tokyo time, so monthly totals roll over by that
        // zone whatever the device zone is; it is appended to the MONTHLY_ preference names below.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String month = sdf.format(date.getTime());

        // 現在と前回実行時のTotalバイト数
        long after = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        // after is the device-wide receive plus transmit byte count now; before is that sum as
        // saved at the previous call, or 0 if none was saved.
        long before = sharedPreferences.getLong("BEFORE_TOTAL_BYTES", 0L);

        // 現在のTotalモバイルバイト数
        long afterMobile = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        // 計算情報Update
        if (StringUtil.isBlank(trimQuote(sharedPreferences.getString("CONNECTED_SSID_BEFORE", "")))) {
            // 初回は計算せず、接続中のSSIDを保持する.
            long afterParam = afterMobile;
            // First-run branch: with no previous SSID recorded there is no baseline, so
            // TrafficStats readings are stored as baselines, with negative values (the unsupported
            // marker) stored as 0.
            if (afterMobile < 0) {
                afterParam = 0L;
            }
            editor.putLong("BEFORE_TOTAL_BYTES", after < 0 ? 0L : after);
            editor.putLong("BEFORE_MOBILE_BYTES", afterParam);
            // The SSID history still shifts one step. If CONNECTED_SSID was also empty, the
            // previous SSID stays blank, so a fresh install takes this branch on two calls before
            // counting starts.
            editor.putString("CONNECTED_SSID_BEFORE",
                    sharedPreferences.getString("CONNECTED_SSID", ""));
            editor.putBoolean("CONNECTED_SSID_IS_WIFI_BEFORE",
                    sharedPreferences.getBoolean("CONNECTED_SSID_IS_WIFI", true));
            editor.putString("CONNECTED_SSID", nowSSID);
            editor.putBoolean("CONNECTED_SSID_IS_WIFI", nowSSIDIsWifi);
            editor.commit();
            // Returns without adding to any monthly total.
            return;
        }
        // 一つ前に接続しているSSIDを保持する
        editor.putString("CONNECTED_SSID_BEFORE", sharedPreferences.getString("CONNECTED_SSID", ""));
        editor.putBoolean("CONNECTED_SSID_IS_WIFI_BEFORE",
                sharedPreferences.getBoolean("CONNECTED_SSID_IS_WIFI", true));
        editor.putString("CONNECTED_SSID", nowSSID);
        editor.putBoolean("CONNECTED_SSID_IS_WIFI", nowSSIDIsWifi);
        // The history is committed before the totals are read, so the CONNECTED_SSID_BEFORE and
        // CONNECTED_SSID_IS_WIFI_BEFORE reads below see the network that was current during the
        // interval being measured.
        editor.commit();
        // Totalモバイル量
        long beforeMobile = sharedPreferences.getLong("BEFORE_MOBILE_BYTES", 0L);
        // 差分計算
        long valueA = after - before;
        // Worked example: before 1000, after 1500, beforeMobile 300 and afterMobile 400 give
        // valueA 500 and valueA2 100.
        long valueA2 = afterMobile - beforeMobile;

        // 差分がマイナスの場合はカウンタがリセットされたとみなす
        boolean valueABoolean = valueA < 0;
        // A negative delta means a counter went backwards, which is taken as a reset, and then
        // that interval is not counted at all.
        boolean valueAMobileAfterBoolean = valueA2 < 0;
        // BEFORE_MOBILE_BYTES に保存する値
        long afterMobileParam;
        if (!valueABoolean && !valueAMobileAfterBoolean) {
            // マイナスになっていない場合処理を行う
            long valueA1 = after - afterMobile;
            // Non-mobile bytes are total minus mobile, both now and at the baseline: 1100 and 700
            // in the example.
            long valueA1B = before - beforeMobile;

            valueA1 = valueA1 < 0 ? 0L : valueA1;
            valueA1B = valueA1B < 0 ? 0L : valueA1B;

            // Mobile通信量を除いた他の通信量となる
            long valueOther = valueA1 - valueA1B;
            // The interval's non-mobile traffic, 400 in the example, clamped at 0.
            valueOther = valueOther < 0 ? 0L : valueOther;
            // Mobile通信量に矛盾が出ないようにする
            if (valueA2 < 0) {
                valueA2 = 0L;
            }
            // Read after the commit above, so this is the SSID recorded at the previous call.
            String connectedssidbefore = trimQuote(sharedPreferences.getString("CONNECTED_SSID_BEFORE", ""));
            // Member SSIDs, stored free Wi-Fi SSIDs and the Passpoint names go to the WI2 monthly
            // total; with a VPN up, integer division halves the 400 in the example to 200.
            if (isWi2Wifi(connectedssidbefore) || isPasspoint(connectedssidbefore)) {
                // Wi2のWi-Fiの場合
                // VPNの時は他の通信量を半分で計算
                if (vpnActive) {
                    valueOther = valueOther / 2;
                }
                long monthParam = sharedPreferences.getLong("MONTHLY_WI2_TOTAL_BYTES" + month, 0L) + valueOther;
                editor.putLong("MONTHLY_WI2_TOTAL_BYTES" + month, monthParam);
            } else if (sharedPreferences.getBoolean("CONNECTED_SSID_IS_WIFI_BEFORE", true)) {
                // Wi2以外のWi-Fiの場合
                // VPNの時は他の通信量を半分で計算
                if (vpnActive) {
                    valueOther = valueOther / 2;
                }
                // Other Wi-Fi, judged by the stored flag whose default is true, adds valueOther to
                // the OTHER monthly total.
                long monthParam = sharedPreferences.getLong("MONTHLY_OTHER_TOTAL_BYTES" + month, 0L) + valueOther;
                editor.putLong("MONTHLY_OTHER_TOTAL_BYTES" + month, monthParam);
            } else {
                // モバイルの場合
                long monthParam = sharedPreferences.getLong("MONTHLY_MOBILE_TOTAL_BYTES" + month, 0L) + valueA2;
                // Otherwise the previous network was mobile, so only the mobile delta, 100 in the
                // example, is added to the MOBILE monthly total.
                editor.putLong("MONTHLY_MOBILE_TOTAL_BYTES" + month, monthParam);
            }
            // The current mobile reading becomes the next mobile baseline.
            afterMobileParam = afterMobile;
        } else {
            // マイナスになっている場合、負の値は 0 に初期化して保存する
            afterMobileParam = 0L;
            // After a reset nothing is added and the new readings become the baselines. A negative
            // total is stored as 0 only when the total delta was negative, and a negative mobile
            // reading only when the mobile delta was.
            if (valueABoolean && after < 0) {
                after = 0L;
            }
            if (!valueAMobileAfterBoolean || afterMobile >= 0) {
                afterMobileParam = afterMobile;
            }
        }
        // BEFORE_MOBILE_BYTES, BEFORE_TOTAL_BYTES 通信量を更新.
        editor.putLong("BEFORE_TOTAL_BYTES", after);
        // The baselines for the next call, committed together with any monthly total written
        // above.
        editor.putLong("BEFORE_MOBILE_BYTES", afterMobileParam);
        editor.commit();
    }

    /**
     * 前回の接続がWi2のSSID、またはWi-Fiだったかを判定します.
     *
     * @return true : 前回の接続がWi2のSSID、またはWi-Fiの場合
     */
    public static boolean isSsid() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // The stored flag defaults to true, so an empty history counts as Wi-Fi.
        return WifiUtil.isWi2Wifi(trimQuote(sharedPreferences.getString("CONNECTED_SSID_BEFORE", "")))
                || sharedPreferences.getBoolean("CONNECTED_SSID_IS_WIFI_BEFORE", true);
    }

    /**
     * 現在接続しているWi-FiのSSIDを取得します.
     *
     * @return 現在接続しているWi-Fi SSID. モバイルで接続時は"mobile"を戻す
     */
    public static String getNowSSID() {
        Context context = PSAApp.getInstance().getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nowNetworkInfo = connectivityManager.getActiveNetworkInfo();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Requires the active network to be Wi-Fi. getConnectionInfo also returns null for
        // placeholder SSIDs, and either case yields the literal mobile.
        if (isNetworkTypeWifi(nowNetworkInfo) && wifiManager != null) {
            WifiInfo wifiInfo = getConnectionInfo(wifiManager);
            if (wifiInfo != null) {
                return trimQuote(wifiInfo.getSSID());
            }
        }
        return "mobile";
    }

    /**
     * 接続しているAPのSSIDを取得します.Wifiが取得できない場合は"mobile"を戻します.
     *
     * @return 接続しているAPのSSID
     */
    public static String getSSID() {
        Context context = PSAApp.getInstance().getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nowNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Unlike getNowSSID, this only needs Wi-Fi network info to be present, not Wi-Fi to be the
        // active network.
        if (nowNetworkInfo != null) {
            WifiInfo wifiInfo = getConnectionInfo(wifiManager);
            if (wifiInfo != null) {
                return trimQuote(wifiInfo.getSSID());
            }
        }
        return "mobile";
    }

    /**
     * 現在接続中のBSSIDを取得します.
     *
     * @return 現在接続中のBSSID
     */
    public static String getNowBSSID() {
        Context context = PSAApp.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = getConnectionInfo(wifiManager);
        if (wifiInfo != null) {
            return wifiInfo.getBSSID();
        }
        // With no usable connection info, a fixed placeholder address is returned instead of null.
        return "02:00:00:00:00:00";
    }

    /**
     * ネットワーク情報が、Wi-Fi接続を示すかを判定します.
     * <br>
     * NetworkInfo.getType() が TYPE_WIFI の場合、true
     *
     * @param networkInfo 対象のネットワーク情報
     * @return true : Wi-Fi接続時のオブジェクトの場合
     */
    private static boolean isNetworkTypeWifi(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }


    /**
     * 現在接続しているWi-FiのPasspointプロバイダ名を取得します.
     *
     * @return 現在接続しているWi-FiのFriendlyName. モバイルで接続時は空文字を戻す
     */
    public static String getNowFriendlyName() {
        Context context = PSAApp.getInstance().getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nowNetworkInfo = connectivityManager.getActiveNetworkInfo();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (isNetworkTypeWifi(nowNetworkInfo) && wifiManager != null) {
            WifiInfo wifiInfo = getConnectionInfo(wifiManager);
            if (wifiInfo != null) {
                // Reached only when Wi-Fi is the active network and the SSID is usable; otherwise
                // the result is an empty string.
                return wifiInfo.getPasspointProviderFriendlyName();
            }
        }
        return "";

    }

    /**
     * 接続中SSIDのセキュアタイプを取得します.
     *
     * @return セキュアタイプ.
     */
    public static SecureSSIDType getSSIDSecureType() {
        Context applicationContext = PSAApp.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Quotes are removed so that the fixed-name checks and the map keys are compared against
        // the bare SSID.
        String SSID = trimQuote(wifiInfo.getSSID());
        if (isWi2Wifi(SSID)) {
            // Member SSIDs and stored free Wi-Fi SSIDs are classified by isWi2Secure and never
            // reach the saved map.
            return isWi2Secure(SSID) ? SecureSSIDType.SECURE_SSID : SecureSSIDType.NOT_SECURE_SSID;
        }

        // Wi2以外のSSIDは保存済みの利用SSIDから判定する
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        Gson gson = new Gson();
        String usedSSID = sharedPreferences.getString("MY_USED_SSID", "[]");

        // MY_USED_SSID is parsed as a JSON object from SSID to enum constant name; an absent or
        // empty map gives UNKNOWN_SSID.
        Map<String, SecureSSIDType> map =
                gson.fromJson(usedSSID, new TypeToken<HashMap<String, SecureSSIDType>>() {
                }.getType());
        Log.d(LOG_TAG, "usedSSID : " + map);
        if (map == null || map.size() == 0) {
            return SecureSSIDType.UNKNOWN_SSID;
        }

        // Keys are matched exactly against the unquoted SSID, and an SSID missing from the map is
        // UNKNOWN_SSID.
        for (Map.Entry<String, WifiUtil.SecureSSIDType> e : map.entrySet()) {
            if (e.getKey().equals(SSID)) {
                return e.getValue();
            }
        }
        return SecureSSIDType.UNKNOWN_SSID;
    }

    /**
     * Wi-Fiが接続中または接続処理中かを判定します.
     *
     * @param mContext context
     * @return true : 接続中または接続処理中の場合
     */
    public static boolean isWifiConnectedOrConnecting(Context mContext) {
        ConnectivityManager connManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null) {
            Log.d(LOG_TAG, "NetworkInfo: " + mWifi.toString());
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            Log.d(LOG_TAG, "WifiInfo: " + wifiManager.getConnectionInfo().toString());
            // Only these supplicant states count. Disconnected, scanning, dormant and similar
            // states give false, as does missing Wi-Fi NetworkInfo.
            switch (wifiManager.getConnectionInfo().getSupplicantState()) {
                case AUTHENTICATING:
                case ASSOCIATING:
                case ASSOCIATED:
                case FOUR_WAY_HANDSHAKE:
                case GROUP_HANDSHAKE:
                case COMPLETED:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }


    /**
     * SSIDのセキュアタイプ.
     */
    public enum SecureSSIDType {
        UNKNOWN_SSID, // セキュリティー不明のSSID
        NOT_SECURE_SSID, // 暗号化されていないSSID
        SECURE_SSID // 暗号化されているSSID
    }

    /**
     * EAPのWifiConfiguration が存在するかの確認し存在する場合削除する。
     *
     * @param mContext context
     * @return true : 削除に失敗したWifiConfigurationがある場合
     */
    public static boolean existsNetworkSetting(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // 接続可能なネットワークの一覧を取得
        List<WifiConfiguration> configuredNetworks = getConfiguredNetworks(wifiManager);

        if (configuredNetworks == null) {
            return false;
        }

        // 対象のSSIDを見つけたら削除
        for (WifiConfiguration configuredNetwork : configuredNetworks) {
            // replaceAll strips every quote character before the EAP check; each EAP entry except
            // the one nonTargetEapCheck excludes is removed.
            if (configuredNetwork.SSID != null && WifiUtil.isEap(configuredNetwork.SSID.replaceAll("\"", ""))) {
                if (WifiUtil.nonTargetEapCheck(configuredNetwork.SSID.replaceAll("\"", ""))) {
                    continue;
                }
                int networkId = configuredNetwork.networkId;
                // Entries with a negative network id are skipped. The first failed removal returns
                // true at once and leaves later entries in place, so reaching the end means every
                // attempted removal succeeded.
                if (networkId >= 0 && !wifiManager.removeNetwork(networkId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * WifiConfigurationの削除対象外のSSIDかの判定
     *
     * @param ssid SSID
     * @return true : 削除対象外
     */
    public static boolean nonTargetEapCheck(String ssid) {
        if(ssid == null){
            return false;
        }
        // Only this one name is excluded from removal; null gives false.
        switch (ssid) {
            case "au_Wi-Fi2":
                return true;
            default:
                return false;
        }
    }
    /**
     * WifiConfiguration が存在するかの確認し存在する場合削除する。
     * au_Wi-Fi2のみ削除する。
     * @param mContext context
     * @return true : 削除に失敗した場合
     */
    public static boolean existsAuWiFiNetworkSetting(Context mContext) {

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Found by a quote-insensitive SSID match, so the quoted name stored in the configuration
        // still matches.
        WifiConfiguration configuredNetwork = getWifiConfiguration(wifiManager, "au_Wi-Fi2");
        if (configuredNetwork == null) {
            return false;
        }

        // 対象のSSIDが存在するので削除

        int networkId = configuredNetwork.networkId;
        // A negative network id is not removed and is reported as no failure.
        if (networkId >= 0 && !wifiManager.removeNetwork(networkId)) {
            return true;
        }
        return false;
    }
}
