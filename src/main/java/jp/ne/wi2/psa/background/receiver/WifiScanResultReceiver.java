/*
 * Handles Wi-Fi scan-result broadcasts. It filters the scan into candidate access points and logs
 * them. When the app's Wi-Fi settings are in use, it also rewrites the device's saved network
 * configurations to match the SSID entries stored in shared preferences. onReceive drives the
 * flow: createAccessPointList filters raw ScanResults, checkAccessPointList applies the RSSI
 * threshold and the optional same-SSID merge, and registrationNetworks first runs
 * removeWifiConfiguration, then adds and enables one configuration per matching scanned BSSID.
 * CheckProc flags shared with other receivers act as a busy guard: the network-state flag is
 * raised for the pass and lowered on every exit after that, and the scan-result flag is set when
 * registration finishes.
 */
package jp.ne.wi2.psa.background.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.ne.wi2.psa.background.model.AccessPointBean;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.log.WiFiLog;
import jp.ne.wi2.psa.common.util.CheckProc;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.service.logic.vo.wifi.SsidVo;
import jp.ne.wi2.psa.service.logic.wifi.RssiInspection;
import jp.ne.wi2.psa.service.logic.wifi.WifiConfigurationState;

/**
 * Wi-Fi基地局のリストを取得するレシーバクラス
 *
 */
public class WifiScanResultReceiver extends BroadcastReceiver {

    /** ログタグ */
    private static final String LOG_TAG = "WifiScanResultReceiver";

    /** 完全一致したSSIDを除外して表示するかフラグ*/
    protected boolean isExcludedSameSSID = false;

    /**
     * Guards run in a fixed order before any work is done: wrong action, Wi-Fi disabled, another
     * receiver busy, results not updated (API 23+), and an empty scan. Only when all of them pass
     * is the network-state flag raised, and each return after that point lowers it again.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // スキャン結果受信以外は処理を終了
        if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            return;
        }

        Log.i(LOG_TAG, "onScanResultsAvailable:" + intent.getAction());

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        CheckProc checkProc = CheckProc.getInstace();

        // Wifi設定状態チェック
        if (!wifiManager.isWifiEnabled()) {
            Log.d(LOG_TAG, "Wifi設定無効のため処理終了");
            // Clearing the network-state flag here means a flag left set earlier no longer blocks
            // the busy guard below on later broadcasts.
            checkProc.setNetworkStateChangeReceiver(false);
            return;
        }

        // スキャンレシーバ以外実行中の場合は処理を終了
        if (checkProc.isNetworkStateChangeReceiver()
                || checkProc.isWifiSwicthStateChangeReceiver()
                || checkProc.isWifiScanResultReceiver()) {
            // Any one of the three flags stops the pass. The scan-result flag is set at the end of
            // a successful registration and is not cleared in this class, so later broadcasts
            // return here for as long as it stays set.
            Log.d(LOG_TAG, "Not yet finish scan result proc");
            return;
        }

        // スキャン結果リスト取得
        List<ScanResult> scanList = WifiUtil.getScanResults(wifiManager);

        // WiFiスキャン失敗
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
            // On API 23 and above, EXTRA_RESULTS_UPDATED being false means the list holds results
            // from an earlier scan, so nothing is processed.
            Log.d(LOG_TAG, "WiFiスキャン失敗 | EXTRA_RESULTS_UPDATED");
            return;
        }

        // スキャン結果 WiFiが存在しない
        if (scanList.isEmpty()) {
            Log.d(LOG_TAG, "WiFiスキャン失敗 | 結果なし");
            return;
        }

        // 処理開始
        checkProc.setNetworkStateChangeReceiver(true);

        // スキャン結果からアクセスポイントリストを作成
        ArrayList<AccessPointBean> accessPoints = createAccessPointList(context, scanList);

        //スキャン結果をログ送信
        WiFiLog.getInstance().scanLog(accessPoints);

        // 登録処理スキップONなら処理終了
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With SETTING_REGISTER_SKIP on, the scan is still filtered and logged, but no device
        // configuration is touched.
        boolean registerFlag = sp.getBoolean("SETTING_REGISTER_SKIP", false);
        if (registerFlag) {
            checkProc.setNetworkStateChangeReceiver(false);
            return;
        }

        // Without the app's Wi-Fi settings, the scan log gets an empty list and the device
        // configurations are left as they are.
        boolean isWifiSettings = FringeSettings.useFringeSettings();
        if (isWifiSettings) {
            //WiFi設定が有効な場合
            AccessPointBean currentAp = getCurrentAccessPoint(accessPoints);
            // The current AP is looked up in the unthinned list, so it is still found when its
            // RSSI is below the connect threshold that checkAccessPointList applies.
            ArrayList<AccessPointBean> checkedAccessPoints = checkAccessPointList(accessPoints);

            //uilogにスキャンWi2アクセスポイントを設定
            WiFiLog.getInstance().setScanSsIdList(checkedAccessPoints);
            //uilogに現在接続アクセスポイント追加
            WiFiLog.getInstance().addScanSsIdList(currentAp);

            // 設定ファイルに保存しているSSIDをWiFi端末に登録
            registrationNetworks(context, wifiManager, checkedAccessPoints, currentAp);

            //スキャン結果処理済みフラグを設定
            checkProc.setWifiScanResultReceiver(true);
            // The 5G-priority change marker is cleared only after registrationNetworks has run,
            // because removeWifiConfiguration reads it to decide whether to drop every
            // configuration not of the connected SSID.
            FringeSettings.setChangePrioritize5G(false);
            checkProc.setNetworkStateChangeReceiver(false);
        } else {
            //uilogに保存できるアクセスポイントなし
            WiFiLog.getInstance().setScanSsIdList(new ArrayList<AccessPointBean>());
            //処理終了
            checkProc.setNetworkStateChangeReceiver(false);
        }

    }

    /**
     * 設定ファイルに保存しているSSIDをWiFi端末の設定に登録・変更・削除します。
     * 保存されるSSIDの情報はSSID、パスワード、暗号キー認証方式です。
     * 設定ファイルには保存されていない登録されたSSIDがある場合は削除します。
     *
     * @param context コンテキスト
     * @param manager WIFIマネージャクラス
     * @param accessPoints WiFi端末のアクセスポイントリスト
     * @param currentAp 現在接続アクセスポイント
     *
     * @return 設定ファイルに保存しているかつWiFi端末に登録したSSID一覧
     */
    private TreeMap<Integer, AccessPointBean> registrationNetworks(Context context,
                                                                   WifiManager manager,
                                                                   ArrayList<AccessPointBean> accessPoints,
                                                                   AccessPointBean currentAp) {
        // Removal runs before the configured list is read, so duplicates are checked only against
        // configurations that survived removal. The nested loops pair every stored SSID entry with
        // every scanned AP of that SSID, giving one configuration per BSSID. The result map is
        // keyed by 1000 minus priority, so it iterates from the highest priority to the lowest.
        boolean prioritize5G = FringeSettings.isPrioritize5G();
        TreeMap<Integer, AccessPointBean> registrationSsids = new TreeMap<>();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Type type = new TypeToken<List<SsidVo>>() {}.getType();
        // A null parse result returns the empty map before any configuration is removed or saved;
        // an empty array simply makes the loops do nothing.
        ArrayList<SsidVo> preferencesWi2SsidList = new Gson().fromJson(sharedPreferences.getString("WI2_SSID_LIST", "[]"),type);

        //設定ファイルのSSIDリストが取得できない場合は処理終了
        if (preferencesWi2SsidList == null) {
            return registrationSsids;
        }

        // 対象外のネットワークを削除
        // WiFi設定のプライオリティ切り替えの場合は全て消す
        removeWifiConfiguration(manager, preferencesWi2SsidList, accessPoints, currentAp);

        // 設定ファイルに保存されているSSIDをWiFiに登録
        List<WifiConfiguration> configuredWifiConfigurationList = getWifiConfiguration(manager);

        for (SsidVo preferencesWi2Ssid : preferencesWi2SsidList) {
            for (AccessPointBean scanWi2Ap : accessPoints) {
                // 接続中SSIDは登録対象外とする
                if (isConnectedSSID(scanWi2Ap.getSsid())) {
                    // Any AP with the connected SSID is skipped whatever its BSSID. This matches
                    // removeWifiConfiguration, which keeps every configuration of that SSID.
                    Log.d(LOG_TAG, "接続中SSID 登録対象外 " + scanWi2Ap.getSsid() + " | " + scanWi2Ap.getBssid() + " | " + scanWi2Ap.getFrequency());
                    continue;
                }

                // SSID不一致、またはBSSIDが取得できないものは対象外とする
                if (!preferencesWi2Ssid.ssidStr.equals(scanWi2Ap.getSsid())
                        || scanWi2Ap.getBssid() == null
                        || scanWi2Ap.getBssid().equals("02:00:00:00:00:00")) {
                    // Each configuration is pinned to a BSSID, so APs whose BSSID is null or equal
                    // to the fixed address compared above are never registered.
                    continue;
                }

                // networkId stays -1 when the AP is already configured or adding fails. That skips
                // enableNetwork below, but the AP is still recorded in the map.
                int networkId = -1;
                // スキャン情報からどの帯域から接続するという優先度設定を取得
                int priority = getPriority(prioritize5G, scanWi2Ap, preferencesWi2Ssid);

                // 登録済みでなければ登録
                if (!containsApBean(scanWi2Ap, configuredWifiConfigurationList, priority)) {
                    WifiConfigurationState wifiConfigurationState = null;

                    // EAP is decided by SSID and takes precedence over encryptionType. The first
                    // addNetwork uses createEapConfig(true); if the OS rejects it with -1, a
                    // second attempt uses createEapConfig(false).
                    if (WifiUtil.isEap(preferencesWi2Ssid.ssidStr)) {
                        // EAP設定を作成
                        wifiConfigurationState = new WifiConfigurationState(
                                preferencesWi2Ssid.ssidStr,
                                preferencesWi2Ssid.password,
                                WifiConfigurationState.Type.ORIGINAL,
                                priority,
                                scanWi2Ap.getBssid()
                        );
                        networkId = manager.addNetwork(
                                wifiConfigurationState.createEapConfig(true));

                        // 登録に失敗した場合は別の設定で再登録
                        if (networkId == -1) {
                            networkId = manager.addNetwork(
                                    wifiConfigurationState.createEapConfig(false));
                        }
                        Log.d(LOG_TAG,
                                "登録 " + wifiConfigurationState.ssid + " | " + wifiConfigurationState.bssid + " | " + priority + " | " + networkId);
                    } else {
                        // 暗号化認証で分岐
                        switch (preferencesWi2Ssid.encryptionType) {
                            case "None":
                            case "OPEN":
                                // 暗号化なしの場合
                                wifiConfigurationState = new WifiConfigurationState(
                                        preferencesWi2Ssid.ssidStr,
                                        preferencesWi2Ssid.password,
                                        WifiConfigurationState.Type.OPEN,
                                        priority,
                                        scanWi2Ap.getBssid()
                                );
                                break;

                            case "WEP":
                                // WEPの場合
                                wifiConfigurationState = new WifiConfigurationState(
                                        preferencesWi2Ssid.ssidStr,
                                        preferencesWi2Ssid.password,
                                        WifiConfigurationState.Type.WEP,
                                        priority,
                                        scanWi2Ap.getBssid()
                                );
                                break;

                            case "WPA":
                                // WPAの場合
                                wifiConfigurationState = new WifiConfigurationState(
                                        preferencesWi2Ssid.ssidStr,
                                        preferencesWi2Ssid.password,
                                        WifiConfigurationState.Type.WPA,
                                        priority,
                                        scanWi2Ap.getBssid()
                                );
                                break;

                            // An encryption type other than None, OPEN, WEP or WPA leaves the
                            // state null, so nothing is added for this AP.
                            default:
                                break;
                        }

                        if (wifiConfigurationState != null) {
                            networkId = manager.addNetwork(
                                    wifiConfigurationState.createAndroidWifiConfiguration());
                            Log.d(LOG_TAG,
                                    "登録 " + wifiConfigurationState.ssid + " | " + wifiConfigurationState.bssid + " | " + priority + " | " + networkId);
                        }
                    }
                }

                // 登録に成功した場合はネットワークを有効化
                if (networkId >= 0) {
                    // The false argument asks the OS not to connect now, so other saved networks
                    // stay enabled. After this, the AP is stored under 1000 minus its priority.
                    // For example, EAP on 5G with the 5G bonus gives 600, so key 400, while WPA on
                    // 2.4G gives 200, so key 800. APs with equal priority share a key, and the
                    // last one looped replaces the others.
                    Log.d(LOG_TAG, "enableNetwork: " + networkId + " | " + preferencesWi2Ssid.ssidStr);
                    manager.enableNetwork(networkId, false);
                }

                // SSID一覧に登録したWi-Fiアクセスポイント情報を登録
                registrationSsids.put(1000 - priority, scanWi2Ap);
            }
        }

        // 設定変更をOSに反映する
        manager.saveConfiguration();

        return registrationSsids;
    }



    /**
     * スキャン結果から接続対象のアクセスポイントリストを作成します。
     *
     * @return アクセスポイントリスト
     */
    protected ArrayList<AccessPointBean> createAccessPointList(Context context,
                                                               List<ScanResult> scanList) {
        // Results are filtered in this order: blank BSSID or SSID, free Wi-Fi when
        // SETTING_FREE_WIFI is off, SSIDs outside the saved target list, then the Passpoint split.
        // Both preference flags default to false, so free and OpenRoaming networks stay excluded
        // until they are turned on.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean allowFree = sp.getBoolean("SETTING_FREE_WIFI", false);
        boolean allowOpenRoaming = sp.getBoolean("SETTING_OPEN_ROAMING",false);

        ArrayList<AccessPointBean> accessPoints = new ArrayList<>();

        if (scanList == null || scanList.isEmpty()) {
            return accessPoints;
        }

        for (ScanResult scanResult : scanList) {
            String bssid = scanResult.BSSID;
            // Scan SSIDs are unquoted so that they compare equal to the stored ssidStr values and
            // to the trimmed configuration SSIDs.
            String ssid = WifiUtil.trimQuote(scanResult.SSID);

            if (StringUtil.isBlank(bssid)
                    || StringUtil.isBlank(ssid)) {
                // MACアドレス、SSIDが未取得のものは登録対象外とする
                continue;
            }

            if (!allowFree && WifiUtil.isFreeWifi(ssid)) {
                // 接続設定で「フリーWiFiに接続する」が無効なときに、フリーWiFiは接続対象外とする
                continue;
            }

            // getWifiConfiguration applies the same isSavedNetwork test to configured networks, so
            // scan entries and configurations are filtered against one SSID list.
            if(!WifiUtil.isSavedNetwork(ssid)){
                // ssidが連携対象リスト内に無い場合
                continue;
            }

            boolean isPassPointNetwork = false;
            // Below API 23 every result counts as non-Passpoint and goes through the Wi2 check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 6.0以上の場合はスキャン結果よりPasspoint判断をする
                isPassPointNetwork = scanResult.isPasspointNetwork();
            }

            // Passpoint && OpenRoamingの設定が有効 && Passpoint接続可能
            if (isPassPointNetwork && allowOpenRoaming && MyStatus.getInstance().canConnectPasspoint()) {
                // A Passpoint result needs both the OpenRoaming setting and canConnectPasspoint.
                // If either fails, the result is dropped rather than tried as an ordinary SSID,
                // because the else branch accepts only non-Passpoint results.
                accessPoints.add(new AccessPointBean(
                        bssid,
                        ssid,
                        scanResult.capabilities,
                        scanResult.frequency,
                        scanResult.level
                ));

                // Passpoint以外 && 接続可能なSSID
            } else if (!isPassPointNetwork && MyStatus.getInstance().canConnectWi2(ssid)) {
                accessPoints.add(new AccessPointBean(
                        bssid,
                        ssid,
                        scanResult.capabilities,
                        scanResult.frequency,
                        scanResult.level
                ));
            }
        }

        return accessPoints;
    }



    /**
     * 絞られたアクセスポイントを返却
     *
     * 設定のRSSI接続閾値未満を切り捨て
     * 同名SSIDを除外する場合は5Gを優先して1件にまとめる
     *
     * @param accessPoints 検出したWiFiアクセスポイント
     * @return 絞られたアクセスポイントリスト
     */
    protected ArrayList<AccessPointBean> checkAccessPointList(final List<AccessPointBean> accessPoints) {
        // Both maps are keyed by SSID and are filled only when isExcludedSameSSID is set. Within
        // one band, a later AP with the same SSID replaces the earlier value in scan order, not by
        // signal strength.
        Map<String, AccessPointBean> MapAp5g = new LinkedHashMap<>();
        Map<String, AccessPointBean> MapAp24g = new LinkedHashMap<>();
        ArrayList<AccessPointBean> resultAccessPoints = new ArrayList<>();


        // 閾値以下チェックを行う場合は、閾値以下のSSIDを除外する
        if (FringeSettings.checkWeakNetworkConnect()) {
            for (AccessPointBean scanWi2Ap : accessPoints) {
                // APs exactly at the border are kept. If the border were -75, a level of -75 stays
                // and -76 is dropped.
                if (scanWi2Ap.getLevel() >= FringeSettings.getRssiConnectBorder()) {
                    resultAccessPoints.add(scanWi2Ap);
                    if (isExcludedSameSSID) {
                        // 2.4Gか5Gかで処理を分ける
                        if (isAP24(scanWi2Ap.getFrequency())) {
                            MapAp24g.put(scanWi2Ap.getSsid(), scanWi2Ap);
                        } else {
                            MapAp5g.put(scanWi2Ap.getSsid(), scanWi2Ap);
                        }
                    }
                }
            }
        } else {
            // 閾値以下チェックを行わない場合は、受け取ったSSIDを無条件で登録
            for (AccessPointBean scanWi2Ap : accessPoints) {
                resultAccessPoints.add(scanWi2Ap);
                if (isExcludedSameSSID) {
                    // 2.4Gか5Gかで処理を分ける
                    if (isAP24(scanWi2Ap.getFrequency())) {
                        MapAp24g.put(scanWi2Ap.getSsid(), scanWi2Ap);
                    } else {
                        MapAp5g.put(scanWi2Ap.getSsid(), scanWi2Ap);
                    }
                }
            }
        }

        // 同名SSIDを除外する場合の処理
        if (isExcludedSameSSID) {
            // SSIDの被りを除くため、まず2.4Gを全て入れ、5Gで上書き
            MapAp24g.putAll(MapAp5g);

            // 調整したMapの一覧に切り替える
            if (!MapAp24g.isEmpty()) {
                // Example: A on 2.4G, A on 5G and B on 2.4G give [A(5G), B(2.4G)]. putAll replaced
                // A's value with the 5G AP, the LinkedHashMap kept A's first position, and SSIDs
                // seen only on 5G are appended after. The maps are empty only when no AP passed,
                // and then the unmerged, equally empty list is returned.
                resultAccessPoints.clear();
                resultAccessPoints = new ArrayList<AccessPointBean>(MapAp24g.values());
            }
        }

        return resultAccessPoints;
    }


    // 接続中のアクセスポイントをリストから取得
    protected AccessPointBean getCurrentAccessPoint(List<AccessPointBean> accessPoints) {
        // Returns the entry matching both the connected SSID and BSSID. It returns null when
        // either value is unknown or when the connected AP was filtered out by
        // createAccessPointList, and removeWifiConfiguration then receives null as the current AP.
        String currentSsid = WifiUtil.getSSID();
        String currentBssid = WifiUtil.getNowBSSID();

        if (currentSsid == null
                || currentSsid.isEmpty()
                || currentBssid == null
                || currentBssid.isEmpty()) {
            return null;
        }

        for (AccessPointBean ap : accessPoints) {
            // equals is called on each entry's SSID and BSSID, which relies on
            // createAccessPointList having skipped blank values.
            if (ap.getSsid().equals(currentSsid)
                    && ap.getBssid().equals(currentBssid)) {
                Log.d(LOG_TAG, "【接続中】 " + currentSsid + " | " + currentBssid);
                return ap;
            }
        }

        return null;
    }

    /**
     * アクセスポイントの接続に関する優先度を取得
     *
     * @param prioritize5G 5Gが優先の場合は「true」、2.4Gが優先の場合は「false」
     * @param scanWi2Ap アクセスポイント情報
     * @param nativePreferenceWi2Ssid Wi2基地局認証情報
     *
     * @return 優先度
     */
    protected int getPriority(boolean prioritize5G,
                              AccessPointBean scanWi2Ap,
                              SsidVo nativePreferenceWi2Ssid) {
        // Scores range from 0 to 600. There is a 300 bonus for 5G when prioritize5G is set, then
        // 300 for EAP, 200 for WEP or WPA, and 100 for None or OPEN. For example, WPA on 5G with
        // the bonus gives 500, and OPEN on 2.4G gives 100. A null entry or an unknown encryption
        // type gives 0, which discards any 5G bonus.
        if (nativePreferenceWi2Ssid == null) {
            return 0;
        }

        int priority = 0;

        // 5Gが優先となる設定で且つ5Gであれば指定した優先度を加算
        if (prioritize5G && !isAP24(scanWi2Ap.getFrequency())) {
            priority += 300;
        }

        // EAPのとき、最優先
        if (WifiUtil.isEap(nativePreferenceWi2Ssid.ssidStr)) {
            // EAP returns before the encryptionType switch, so that field is never read for EAP
            // SSIDs.
            priority += 300;
            return priority;
        }

        // 各暗号化単位の優先度に加算
        switch (nativePreferenceWi2Ssid.encryptionType) {
            case "None":
            case "OPEN":
                priority += 100;
                break;

            case "WEP":
            case "WPA":
                priority += 200;
                break;

            default:
                return 0;
        }

        return priority;
    }

    /**
     * WiFi端末から設定されているWi-Fiのネットワーク設定一覧を取得し、
     * 連携対象のSSIDのみに絞り込みます。
     *
     * @param manager Wi-Fiのマネージャクラス
     * @return 設定を取得したネットワーク情報リスト
     */
    private List<WifiConfiguration> getWifiConfiguration(WifiManager manager) {
        // Only configurations whose unquoted SSID passes isSavedNetwork are returned, so the
        // removal and duplicate checks work only on those. A null entry is tested with an empty
        // SSID.
        List<WifiConfiguration> configuredNetworks = WifiUtil.getConfiguredNetworks(manager);
        List<WifiConfiguration> configurations = new ArrayList<>();

        // ネットワーク情報が取得できない場合は空のリストを返す
        if (configuredNetworks == null) {
            return configurations;
        }

        for (WifiConfiguration wc : configuredNetworks) {
            String ssid = wc == null ? "" : WifiUtil.trimQuote(wc.SSID);

            // 連携対象のSSID以外は保持しない
            if (!WifiUtil.isSavedNetwork(ssid)) {
                continue;
            }

            configurations.add(wc);
        }
        return configurations;
    }

    /**
     * WiFi端末の設定済みSSIDのうち、スキャン結果と一致しないものを削除します。
     * 接続中のSSIDは削除しません。
     * 5G優先設定の切り替え時は接続中以外を全て削除します。
     *
     * @param manager WIFIマネージャクラス
     * @param preferenceWi2SsidList 設定ファイルに保存しているSSIDリスト
     * @param scanWi2Aps アクセスポイントのスキャン結果リスト
     * @param currentAp 接続中のアクセスポイント情報
     */
    private void removeWifiConfiguration(WifiManager manager,
                                         List<SsidVo> preferenceWi2SsidList,
                                         List<AccessPointBean> scanWi2Aps,
                                         AccessPointBean currentAp) {
        // Both 5G flags are read once, before the loop. When the change flag is set,
        // keepConfiguration stays false for every entry, so each configuration not of the
        // connected SSID is removed, and registrationNetworks then adds back those present in the
        // scan with fresh priorities.
        boolean prioritize5G = FringeSettings.isPrioritize5G();

        boolean isChangePrioritize5G = FringeSettings.isChangePrioritize5G();

        //接続情報の取得
        List<WifiConfiguration> configurations = getWifiConfiguration(manager);

        // A configuration is kept when some scanned AP with its SSID has the same BSSID, or has a
        // different BSSID but a priority equal to the configuration's positive priority.
        for (WifiConfiguration config : configurations) {
            //ネットワークID
            int networkId = config == null ? -1 : config.networkId;

            // 設定ファイルと比較用
            String configSsidStr = config == null ? "" : WifiUtil.trimQuote(config.SSID);

            // ログ出力用のWiFi設定済みのBSSID
            String configBssidStr = config == null ? "" : config.BSSID;

            // 設定を残すか削除するかの判断
            boolean keepConfiguration = false;


            // 5G優先設定の切り替え時は全て削除対象とする
            if (!isChangePrioritize5G) {
                // 有効なアクセスポイントはスキャン結果リストの確認のみ
                for (AccessPointBean ap : scanWi2Aps) {
                    // SSIDが一致しないものは対象外
                    if (!ap.getSsid().equals(configSsidStr)) {
                        continue;
                    }

                    // 接続情報のBSSIDと一致するものは削除対象ではない
                    if (ap.getBssid().equals(config.BSSID)) {
                        keepConfiguration = true;
                        continue;
                    }

                    // BSSIDが一致しない場合は優先度で判断
                    int priority = getPriority(prioritize5G, ap, getSsidVo(preferenceWi2SsidList, currentAp));

                    // 接続情報の優先度を取得し、アクセスポイントの優先度と一致するもの
                    if (config.priority > 0 && config.priority == priority) {
                        // The priority compared here comes from the stored entry for the connected
                        // AP's SSID, found by getSsidVo. With no current AP that entry is null,
                        // getPriority returns 0, and this test can never keep the configuration.
                        keepConfiguration = true;
                    }
                }
            }

            // true:保存   false:削除
            if (!keepConfiguration) {
                // 接続中であれば削除しない
                if (isConnectedSSID(configSsidStr)) {
                    // Protection is by SSID alone, so every configuration of the connected SSID
                    // survives whatever its BSSID.
                    Log.d(LOG_TAG, "接続中SSID 削除対象外 " + configSsidStr + " | " + configBssidStr);
                    continue;
                }

                if (manager.removeNetwork(networkId)) {
                    Log.d(LOG_TAG, "削除 " + configSsidStr + " | " + configBssidStr + " | " + networkId);
                    // The configuration is saved after each successful removal, in addition to the
                    // save at the end of registrationNetworks.
                    manager.saveConfiguration();
                } else {
                    Log.d(LOG_TAG, "削除失敗 " + configSsidStr + " | " + configBssidStr + " | " + networkId);
                }
            }
        }
    }

    /**
     * アクセスポイントの電波強度が切断閾値以下か確認をします。
     * 対象のアクセスポイントが周波数とRSSIパラメータ設定により切断閾値以下の場合、
     * 【true】を返却します。
     *
     * WiFi設定が無効の場合は常に【true】を返却します。
     *
     * @param disConAp WiFiに接続しているアクセスポイント
     * @return 切断閾値以下の場合「true」、接続閾値以上の場合「false」
     * <br>
     * WiFi設定無効の場合は「true」、アクセスポイントがnullの場合は「false」
     */
    protected boolean checkDisConnectBorder(AccessPointBean disConAp) {
        // 切断対象のアクセスポイントなし
        if (disConAp == null) {
            // The null check comes before the settings check, so a null AP gives false even when
            // the app's Wi-Fi settings are off.
            return false;
        }
        // WiFi設定無効
        if (!FringeSettings.useFringeSettings()) {
            return true;
        }
        // 切断対象のアクセスポイント有
        // WiFi設定有効
        boolean isUnderBorderValue = RssiInspection.isUnderBorderValue(disConAp.getFrequency(), disConAp.getLevel());
        Log.d(LOG_TAG, "接続中 切断閾値確認 " + isUnderBorderValue + " | " + disConAp.getSsid() + " | " + disConAp.getLevel());

        return isUnderBorderValue;
    }



    /**
     * 接続中のアクセスポイント情報か確認をします。
     *
     * @param ssidStr ネットワークSSID
     * @return 引数のSSIDがWiFiに接続しているSSIDの場合「true」、一致しない場合「false」
     */
    private boolean isConnectedSSID(String ssidStr) {
        // ssidStr is dereferenced, so it must be non-null.
        return ssidStr.equals(WifiUtil.getSSID());
    }

    /**
     * WiFi端末に設定されているリストの中に引数で与えられたアクセスポイントと一致するものがあるか確認します。
     *
     * @param accessPointBean アクセスポイント情報
     * @param configurations WiFi端末に設定されている接続情報リスト
     * @param priority アクセスポイントの帯域優先度
     * @return 接続情報リストにアクセスポイントと一致するものが存在する場合「true」、一致するものが存在しない場合「false」
     */
    private boolean containsApBean(AccessPointBean accessPointBean,
                                  List<WifiConfiguration> configurations,
                                  int priority) {
        // Example: a saved configuration for SSID X with priority 200 and another BSSID makes a
        // 2.4G WPA AP of X, also priority 200, count as present, so no second configuration is
        // added. A configuration priority of 0 never matches this way. The first null entry ends
        // the search with false, leaving later entries unchecked.
        for (WifiConfiguration conf : configurations) {
            if (conf == null) {
                return false;
            }

            String confSsid = WifiUtil.trimQuote(conf.SSID);
            String scanSsid = accessPointBean.getSsid();

            // SSIDが一致する場合に重複しているか判断する
            if (scanSsid.equals(confSsid)) {
                if (accessPointBean.getBssid().equals(conf.BSSID)) {
                    // BSSIDが一致していれば重複とする
                    return true;
                }
                // WifiConfiguration内優先度の一致により重複と判断
                if (conf.priority > 0 && conf.priority == priority) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 引数で与えられたSSIDとSSID情報リスト内のSSIDが一致するアクセスポイント情報を取得します。
     *
     * @param preferenceWi2SsidList Wi2 SSID情報リスト
     * @param searchAccessPointBean 一致するアクセスポイントを見つけたいアクセスポイント
     * @return searchAccessPointBeanに登録されているSSIDが設定ファイルに保存しているSSID情報リストに存在した
     * リスト要素。ない場合は null を返す
     */
    private SsidVo getSsidVo(List<SsidVo> preferenceWi2SsidList,
                             AccessPointBean searchAccessPointBean) {
        // Returns the first stored entry whose ssidStr equals the AP's SSID, so when the stored
        // list repeats an SSID, only the first entry is used.
        if (searchAccessPointBean == null) {
            return null;
        }

        for (SsidVo preferenceWi2Ssid : preferenceWi2SsidList) {
            if (searchAccessPointBean.getSsid().equals(preferenceWi2Ssid.ssidStr)) {
                return preferenceWi2Ssid;
            }
        }
        return null;
    }

    /**
     * 5Gと2.4Gの判断です
     * @param frequency 周波数
     * @return 2.4Gの場合「true」
     */
    protected boolean isAP24(int frequency) {
        // Frequencies are in MHz: 2412 gives true, 5180 gives false, and any value from 5000
        // upward counts as 5G here.
        if (frequency < 5000) {
            return true;
        }
        return false;
    }
}
