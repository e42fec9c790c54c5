/*
 * Handles Wi-Fi scan-result broadcasts. It turns scanned access points that match
 * WifiNetworkManager's list of connectable SSIDs into WifiNetworkSuggestion entries and submits
 * them in one batch. onReceive runs only when Wi-Fi is on and three CheckProc flags are all false.
 * It then logs the scan, applies the skip preference and the FringeSettings check, filters the
 * list with inherited helpers and hands it to registrationNetworks. registrationNetworks uses
 * getPriority and containsApBean to build or skip each suggestion, and its returned SSIDs go on to
 * registerManualSuggestions. CheckProc's network-state flag is held true while the work runs and
 * is cleared on every exit after it is set.
 */
package jp.ne.wi2.psa.background.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.ne.wi2.psa.background.model.AccessPointBean;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.log.WiFiLog;
import jp.ne.wi2.psa.common.util.CheckProc;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.service.logic.vo.wifi.SsidVo;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkManager;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkSuggestionManager;
import jp.ne.wi2.psa.service.logic.wifi.WifiNetworkSuggestionState;

/**
 * WifiNetworkSuggestion自動登録用Receiver
 */
public class WifiScanResultSuggestionReceiver extends WifiScanResultReceiver {
    // ログタグ
    private static final String LOG_TAG = "WifiScanResultSuggestionReceiver";

    /**
     * WiFiスキャン結果取得時の処理
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than the scan-results broadcast returns before touching Wi-Fi state or
        // CheckProc.
        if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            return;
        }
        Log.i(LOG_TAG, "onScanResultsAvailable(Suggestion):" + intent.getAction());
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        CheckProc checkProc = CheckProc.getInstace();
        // With Wi-Fi off, the network-state flag is cleared so that a stale true value cannot keep
        // the guard below from letting a later scan through.
        if (!wifiManager.isWifiEnabled()) {
            Log.d(LOG_TAG, "Wifi\u8a2d\u5b9a\u7121\u52b9\u306e\u305f\u3081\u51e6\u7406\u7d42\u4e86");
            checkProc.setNetworkStateChangeReceiver(false);
            return;
        }

        // 全てのレシーバが未動作の場合のみ処理
        if (!checkProc.isNetworkStateChangeReceiver() &&
                !checkProc.isWifiSwicthStateChangeReceiver() &&
                !checkProc.isWifiScanResultSuggestionReceiver()) {

            // The work runs only when no receiver is mid-run and this receiver has not yet
            // completed. Once setWifiScanResultSuggestionReceiver(true) is reached below, later
            // scans take the else branch for as long as that flag stays true.
            List<ScanResult> scanResults = WifiUtil.getScanResults(wifiManager);

            // 結果が返ってきていない場合も考慮
            boolean resultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            // A scan counts as failed only when the system reports no fresh results and the cached
            // list is also empty, so stale but non-empty results still go through. This return
            // comes before the busy flag is set, so there is nothing to clear.
            if (!resultsUpdated && scanResults.isEmpty()) {
                Log.d(LOG_TAG, "WiFi\u30b9\u30ad\u30e3\u30f3\u5931\u6557");
                return;
            }else{
                // The network-state flag acts as a busy marker from here on. Each return below
                // clears it; otherwise the guard at the top would block every later scan.
                checkProc.setNetworkStateChangeReceiver(true);

                ArrayList<AccessPointBean> accessPointList = createAccessPointList(context, scanResults);
                // WiFiスキャン結果を記録
                WiFiLog.getInstance().scanLog(accessPointList);

                // The scan is logged before this preference is read, so scans are recorded even
                // when registration is turned off.
                boolean skipRegister = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SETTING_REGISTER_SKIP", false);
                if (skipRegister) {
                    // 登録スキップ設定時は処理しない
                    checkProc.setNetworkStateChangeReceiver(false);
                    return;
                }

                // When fringe settings are off, the logged scan SSID list is reset to empty
                // instead of being filled, and no suggestions are touched.
                if (!FringeSettings.useFringeSettings()) {
                    WiFiLog.getInstance().setScanSsIdList(new ArrayList<>());
                    checkProc.setNetworkStateChangeReceiver(false);
                    return;
                }

                // The current AP is taken from the full scanned list before filtering, then
                // appended to the logged SSID list after the filtered entries.
                AccessPointBean currentAccessPoint = getCurrentAccessPoint(accessPointList);

                // SSID除外チェック
                isExcludedSameSSID = true;
                ArrayList<AccessPointBean> filterSuggestionsList = checkAccessPointList(accessPointList);
                WiFiLog.getInstance().setScanSsIdList(filterSuggestionsList);
                WiFiLog.getInstance().addScanSsIdList(currentAccessPoint);
                // 待ち受け完了済みSSID一覧
                List<String> registrationScanSuggestionWaitList = registrationNetworks(wifiManager, filterSuggestionsList);
                // Only the SSIDs that registrationNetworks reports as handled (newly suggested,
                // already registered or currently connected) are passed on. The list is empty when
                // WifiNetworkManager has no connectable list.
                WifiNetworkSuggestionManager.getInstance().registerManualSuggestions(wifiManager,registrationScanSuggestionWaitList);
                // 完了
                checkProc.setWifiScanResultSuggestionReceiver(true);
                // On completion this receiver is marked done and the 5G priority change flag is
                // cleared, and only then is the busy flag released.
                FringeSettings.setChangePrioritize5G(false);
                checkProc.setNetworkStateChangeReceiver(false);
            }
        } else {
            // Reached when any of the three CheckProc flags is true, including after this receiver
            // has completed once.
            Log.d(LOG_TAG, "Not yet finish scan result proc");
        }
    }

    /**
     * WIFI登録処理
     * @param wifiManager WIFIマネージャ
     * @param suggestions 自動登録候補APリスト
     * @return 待ち受け登録用SSIDリスト
     */
    private List<String> registrationNetworks(WifiManager wifiManager, ArrayList<AccessPointBean> suggestions) {
        List<String> result = new ArrayList<>();
        // Read once per call, so every suggestion in this batch uses the same BSSID rule as
        // containsApBean and removeUnnecessarySuggestions.
        boolean prioritize5G = FringeSettings.isPrioritize5G();

        List<WifiNetworkSuggestion> networkSuggestions = new ArrayList<>();

        // 接続可能なSSID一覧
        ArrayList<SsidVo> wifiList = WifiNetworkManager.getInstance().getWifiStateList();
        // Without the connectable SSID list nothing can be matched, so an empty result is returned
        // and no suggestions are added.
        if (wifiList == null) {
            return result;
        }

        // Each scanned AP is compared with every connectable SSID. An SSID broadcast by several
        // APs, for example a 2.4 GHz and a 5 GHz radio, is matched once per AP, so the result can
        // hold the same SSID more than once.
        for (int idx = 0; idx < suggestions.size(); idx++) {
            AccessPointBean bean = suggestions.get(idx);

            for (SsidVo ssidVo : wifiList) {
                // SSID一致 && BSSIDがNULLでない && BSSIDが02:00:00:00:00:00でない
                if (ssidVo.ssidStr.equals(bean.getSsid())
                        && bean.getBssid() != null
                        && !bean.getBssid().equals("02:00:00:00:00:00")) {
                    String bssid = bean.getBssid();
                    // Without 5G priority, null is passed as the BSSID to the create methods, so
                    // suggestions are keyed by SSID alone, as in the SSID-only check of
                    // containsApBean.
                    if (!prioritize5G) {
                        bssid = null;
                    }
                    // 既に登録済み?
                    List<WifiNetworkSuggestion> registedNetworkSuggestions = wifiManager.getNetworkSuggestions();
                    if(containsApBean(bean,registedNetworkSuggestions, prioritize5G)) {
                        // 登録済みの場合も、待ち受け登録完了扱い
                        result.add(ssidVo.ssidStr);
                        continue;
                    }

                    // 接続中SSID チェック
                    if(WifiNetworkSuggestionManager.getInstance().isConnectedSSID(bean.getSsid())) {
                        Log.d(LOG_TAG, "\u63a5\u7d9a\u4e2dSSID \u767b\u9332\u5bfe\u8c61\u5916 " + bean.getSsid() + " | " + bean.getBssid());
                        // 接続中SSIDも、待ち受け登録完了扱い
                        result.add(ssidVo.ssidStr);
                        continue;
                    }

                    WifiNetworkSuggestionState wifiNetworkSuggestionState = null;
                    // getPriority gives 300 for EAP, 200 for WPA and 100 for open; the value is
                    // computed before the EAP branch so that both paths use it.
                    int priority = getPriority(prioritize5G, bean, ssidVo);
                    // EAP
                    if (WifiUtil.isEap(ssidVo.ssidStr)) {
                        WifiNetworkSuggestionState regEap = new WifiNetworkSuggestionState(ssidVo.ssidStr, ssidVo.password, WifiNetworkSuggestionState.Type.ORIGINAL);
                        WifiNetworkSuggestion wifiNetworkSuggestion = regEap.createEapNetworkSuggestion(priority, bssid, true);
                        networkSuggestions.add(wifiNetworkSuggestion);
                        result.add(ssidVo.ssidStr);
                        continue;
                    }
                    // Only OPEN, None and WPA build a suggestion here. Any other encryptionType
                    // leaves the state null, yet the SSID is still added to the result at the end
                    // of this block.
                    switch (ssidVo.encryptionType) {
                        case "OPEN":
                        case "None":
                            wifiNetworkSuggestionState = new WifiNetworkSuggestionState(ssidVo.ssidStr, ssidVo.password, WifiNetworkSuggestionState.Type.OPEN);
                            break;
                        case "WPA":
                            wifiNetworkSuggestionState = new WifiNetworkSuggestionState(ssidVo.ssidStr, ssidVo.password, WifiNetworkSuggestionState.Type.WPA);
                            break;
                        default:
                            break;
                    }
                    if (wifiNetworkSuggestionState != null) {
                        WifiNetworkSuggestion wifiNetworkSuggestion = wifiNetworkSuggestionState.createAndroidNetworkSuggestion(priority, bssid, true);
                        networkSuggestions.add(wifiNetworkSuggestion);
                    }
                    result.add(ssidVo.ssidStr);
                }
            }
        }
        // All collected suggestions go to the platform in a single addNetworkSuggestions call. Its
        // status code is only logged, and removeUnnecessarySuggestions runs whatever the code is.
        if (networkSuggestions.isEmpty() == false) {
            int resultInt = wifiManager.addNetworkSuggestions(networkSuggestions);
            String resultStr = suggestionsResult(resultInt);
            Log.d(LOG_TAG, "addNetworkSuggestions result :" + resultStr + " " + networkSuggestions.size() + " List" + networkSuggestions);

            // 不要なSuggestionを削除
            WifiNetworkSuggestionManager.getInstance().removeUnnecessarySuggestions(wifiManager, networkSuggestions, prioritize5G);
        }

        return result;
    }




    /**
     * WiFiSuggestion各SSIDの暗号化方式に応じて優先度を適用
     *
     * @param prioritize5G 5G AP優先度設定
     * @param bean         スキャン結果のAP
     * @param ssidVo       登録対象AP/SSID
     * @return 優先度
     */
    @Override
    protected int getPriority(boolean prioritize5G, AccessPointBean bean, SsidVo ssidVo) {
        // A null SsidVo yields 0, the same value an unknown encryption type gets.
        if (ssidVo == null) {
            return 0;
        }
        // 5GHz優先時、2.4GHzかチェック(結果は優先度に未使用)
        boolean isAP24 = false;
        if (prioritize5G) {
            isAP24 = isAP24(bean.getFrequency());
        }
        int priority = 0;
        // EAP 優先度 高
        if (WifiUtil.isEap(ssidVo.ssidStr)) {
            priority = 300;
        } else {
            switch (ssidVo.encryptionType) {
                case "OPEN":
                case "None":
                    priority = 100;
                    break;
                case "WEP":
                case "WPA":
                    priority = 200;
                    break;
                default:
                    break;
            }
        }
        return priority;
    }

    /**
     * 5G SSID優先を登録済みのSuggestionと比較
     * @param bean AP
     * @param suggestionList 登録済みSuggestion
     * @param prioritize5G 5G SSID優先度
     * @return 登録済み && Auto Join の場合true
     */
    private boolean containsApBean(AccessPointBean bean, List<WifiNetworkSuggestion> suggestionList, boolean prioritize5G) {
        // Returns true only for a registered suggestion that has initial auto-join enabled. A
        // match with auto-join off is passed over, so the AP gets suggested again, and an empty
        // list returns false.
        for (WifiNetworkSuggestion network : suggestionList) {
            if (prioritize5G) {
                // With 5G priority both SSID and BSSID must match. The bean's BSSID, which the
                // caller has already checked is not null, is compared as text with
                // MacAddress.toString(). Registered suggestions without a BSSID never match in
                // this mode.
                if (bean.getSsid().equals(network.getSsid()) && network.getBssid() != null && bean.getBssid().equals(network.getBssid().toString())) {
                    if (network.isInitialAutojoinEnabled()) {
                        Log.d(LOG_TAG, String.format("suggestion\u767b\u9332\u6e08\u307f(5G\u512a\u5148): %s | %s | %s | %s | %s", network.getSsid(), network.getBssid(), network.getPriority(), network.isInitialAutojoinEnabled(), network.isMetered()));
                        return true;
                    }
                }
            } else {
                // Without 5G priority the SSID alone decides, so any registered suggestion for
                // that SSID counts, with or without a BSSID.
                if (bean.getSsid().equals(network.getSsid())) {
                    if (network.isInitialAutojoinEnabled()) {
                        Log.d(LOG_TAG, String.format("suggestion\u767b\u9332\u6e08\u307f: %s | %s | %s | %s | %s", network.getSsid(), network.getBssid(), network.getPriority(), network.isInitialAutojoinEnabled(), network.isMetered()));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Suggestion登録結果
     * @param code 登録結果コード
     * @return 登録結果Log
     */
    private static String suggestionsResult(int code) {
        // Maps addNetworkSuggestions status codes to their constant names for the log; any other
        // code becomes an empty string.
        switch (code) {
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
                return "";
        }
    }
}
