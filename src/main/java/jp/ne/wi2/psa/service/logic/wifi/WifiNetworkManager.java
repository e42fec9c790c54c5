/*
 * Manages the Wi-Fi networks this app registers on the device, driven by an SSID list stored as
 * JSON in default shared preferences and read through getWifiStateList. Removal and
 * re-registration branch on API level: from 29 up they act on the app's network suggestions, below
 * 29 on WifiConfiguration entries through addNetwork, removeNetwork and saveConfiguration. After
 * clearing, removeAllNetwork can re-add the stored EAP entries, as suggestions through
 * WifiNetworkSuggestionManager or as configurations through addEapNetworks. Passpoint entries,
 * flagged by isHotspot, are added as a PasspointConfiguration on API 29 and as suggestions from
 * 30, and removePasspointNetwork removes them only from API 30.
 */
package jp.ne.wi2.psa.service.logic.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.service.logic.vo.wifi.SsidVo;

public class WifiNetworkManager {
    private static final String LOG_TAG = "WifiNetworkManager";
    /**
     * Eagerly created single instance; the class holds no mutable fields, so every caller of
     * getInstance shares it without any setup call.
     */
    private static final WifiNetworkManager instance = new WifiNetworkManager();

    /**
     * コストラクタ.
     */
    private WifiNetworkManager(){}

    /**
     * インスタンス取得.
     *
     * @return WifiNetworkManager オブジェクトインスタンス
     */
    public static WifiNetworkManager getInstance(){
        return instance;
    }

    /**
     * 登録済みネットワークを削除する.
     */
    public void removeAllNetwork(){
        WifiManager wifiManager=(WifiManager)PSAApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Delegates with removeEAP true, so nothing is re-added after clearing.
        removeAllNetwork(wifiManager,true);
    }

    /**
     * 登録済みネットワークを削除する ただしEAPは削除しない.
     */
    public void removeNetworkExceptEAP() {
        WifiManager wifiManager=(WifiManager)PSAApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Same clearing as removeAllNetwork, but with removeEAP false, so the EAP entries of the
        // stored SSID list are registered again afterwards.
        removeAllNetwork(wifiManager,false);
    }

    /**
     * 登録済みネットワークを削除する.
     * @param wifiManager wifiManager
     * @param removeEAP 削除オプション true:全件削除 false:EAP以外削除
     */
    public void removeAllNetwork(WifiManager wifiManager,boolean removeEAP) {
        // From API 29 the suggestion API is used and the method returns early, so the Wi-Fi switch
        // is never toggled on that path.
        if(29 <= Build.VERSION.SDK_INT){
            List<WifiNetworkSuggestion> suggestionList = new ArrayList<>();
            // Per the WifiManager contract an empty list removes every suggestion this app has
            // added, Passpoint ones included; the status code is only logged.
            final int removeResult = wifiManager.removeNetworkSuggestions(suggestionList);
            Log.d(LOG_TAG, "removeAllNetwork: " + suggestionsResult(removeResult));

            // EAPを削除しないとき
            if (!removeEAP) {
                // Only stored entries whose SSID WifiUtil.isEap accepts are restored, each as an
                // auto-join suggestion; createSuggestion's result is ignored, so one failed entry
                // does not stop the rest.
                List<SsidVo> eapList = getWifiStateList().stream().filter(wifiState -> WifiUtil.isEap(wifiState.ssidStr)).collect(Collectors.toList());
                for (SsidVo s : eapList) {
                    WifiNetworkSuggestionManager.getInstance().createSuggestion(wifiManager, s.ssidStr, true);
                }
            }
            return;
        }

        // Records whether this method switched Wi-Fi on, so that only in that case the switch is
        // turned back off at the end.
        boolean wifiStateChanged = false;

        if (!wifiManager.isWifiEnabled()) {
            wifiStateChanged = true;
            DeviceUtil.changeWifiSwitchOn(wifiManager);
        }
        try {
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            // On a null list the method returns from inside the try, so the switch-off step at the
            // end is not reached.
            if (configs == null) {
                return;
            }
            for (WifiConfiguration config : configs) {
                final int netId = config.networkId;
                final String ssidStr = WifiUtil.trimQuote(config.SSID);
                // Only entries with a real network id whose SSID, after WifiUtil.trimQuote strips
                // the quotes, passes WifiUtil.isSavedNetwork are removed; other networks saved on
                // the device stay.
                if (netId != -1 && WifiUtil.isSavedNetwork(ssidStr)) {
                    final boolean removeResult = wifiManager.removeNetwork(config.networkId);
                    Log.d(LOG_TAG, String.format("removeResult: %s | %s | %s", removeResult, ssidStr, config.BSSID));
                }
            }
            // EAPを削除しないとき
            if (!removeEAP) {
                // Runs after the removals, so the EAP entries come back as new configurations; on
                // this pre-29 path addEapNetworks gets past its API 29 guard.
                addEapNetworks();
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, String.format("removeAllNetwork: %s", e.getMessage()));
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("removeAllNetwork: %s", e.getMessage()));
        }

        if(wifiStateChanged){
            DeviceUtil.changeWifiSwitchOff(wifiManager);
        }
    }

    public void removePasspointNetwork(){
        WifiManager wifiManager=(WifiManager)PSAApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Below API 30 this method does nothing.
        if(30 <= Build.VERSION.SDK_INT){
            final List<WifiNetworkSuggestion> suggestions = getRemovePasspointSuggestions(wifiManager);
            // The size check matters: an empty list passed to removeNetworkSuggestions would
            // remove all of the app's suggestions, not just the Passpoint ones.
            if(0 < suggestions.size()) {
                wifiManager.removeNetworkSuggestions(suggestions);
            }
        }
    }

    /**
     * Collects the Passpoint suggestions to remove, either rebuilt from the stored SSID list or
     * taken from what WifiManager reports, depending on
     * DeviceUtil.isIgnoringSuggestionManufacturer; both branches return a new list, which may be
     * empty but is never null.
     */
    public List<WifiNetworkSuggestion> getRemovePasspointSuggestions(WifiManager wifiManager){
        final List<WifiNetworkSuggestion> passpointSuggestions = new ArrayList<>();
        if(DeviceUtil.isIgnoringSuggestionManufacturer()) {
            // サジェストが永続化されないデバイスのため
            // 保持しているWiFiStateからSuggestionを生成
            for (SsidVo wifiState : getWifiStateList()) {
                if (wifiState.isHotspot) {
                    // Each hotspot entry is rebuilt into a suggestion; entries for which
                    // createPasspointNetworkSuggestion returns null are skipped instead of failing
                    // the whole list.
                    final WifiPasspointConfigurationState passpointState = new WifiPasspointConfigurationState(wifiState);
                    final WifiNetworkSuggestion suggestion = passpointState.createPasspointNetworkSuggestion();
                    if(suggestion != null) {
                        Log.d(LOG_TAG, "DELETE PASSPOINT " + suggestion);
                        passpointSuggestions.add(suggestion);
                    }
                }
            }
            return passpointSuggestions;
        }
        else{
            // サジェストを永続化するデバイスなのでWifiManagerからネットワークSuggestionsを取得
            final List<WifiNetworkSuggestion> suggestions = wifiManager.getNetworkSuggestions();
            for(WifiNetworkSuggestion suggestion : suggestions){
                // Only suggestions carrying a Passpoint configuration are selected; plain SSID
                // suggestions are left in place.
                if(suggestion.getPasspointConfig() != null) {
                    Log.d(LOG_TAG,"DELETE PASSPOINT " + suggestion);
                    passpointSuggestions.add(suggestion);
                }
            }
            return passpointSuggestions;
        }
    }

    /**
     * 端末に登録されているEAP設定を登録する.
     * @return true:全成功 false:失敗ありAndroid10以降は常にfalse
     */
    public boolean addEapNetworks(){
        // Works below API 29 only; from 29 it returns false at once, so callers there always see a
        // failure.
        if(29 <= Build.VERSION.SDK_INT) {
            return false; // Android10以降ではEAPのsuggestionsは未対応
        }

        WifiManager wifiManager=(WifiManager)PSAApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean results = true;
        // Every EAP entry is attempted even after an earlier failure, because addEapNetwork runs
        // before the && is evaluated; with no EAP entries the result stays true.
        for (SsidVo wifiState : getWifiStateList()) {
            // EAP以外は対象外
            if (!WifiUtil.isEap(wifiState.ssidStr)) {
                continue;
            }
            boolean result = addEapNetwork(wifiState, wifiManager);
            results = results && result;
        }
        return results;
    }

    /**
     * 指定されたSSIDの型に合わせたconfigurationを登録する.<br>
     * @param wifiState SSID情報
     * @return true:成功 false:失敗
     */
    public boolean addEapNetwork(SsidVo wifiState ,WifiManager wifiManager) {
        if(29 <= Build.VERSION.SDK_INT) {
            return false; // Android10以降ではEAPのsuggestionsは未対応
        }

        WifiConfigurationState wfs;
        int networkId = -1;
        if (WifiUtil.isEap(wifiState.ssidStr)) {
            // Type ORIGINAL and the constant 300 are passed to WifiConfigurationState as they
            // stand, with the password taken from the stored entry.
            wfs = new WifiConfigurationState(wifiState.ssidStr, wifiState.password, WifiConfigurationState.Type.ORIGINAL, 300);
            // addNetwork returns -1 on failure, which triggers exactly one retry with
            // createEapConfig(false).
            networkId = wifiManager.addNetwork(wfs.createEapConfig(true));
            Log.d(LOG_TAG, "addEapNetwork EAP(ssid:" + wfs.ssid + "):networkId=" + networkId);
            if (networkId == -1) {
                networkId = wifiManager.addNetwork(wfs.createEapConfig(false));
                Log.d(LOG_TAG, "addEapNetwork Retry NotCaCertificate EAP(ssid:" + wfs.ssid + "):networkId=" + networkId);
            }

            if (networkId != -1) {
                // enableNetwork with false leaves the other configured networks enabled;
                // saveConfiguration runs only after a successful enable.
                if (wifiManager.enableNetwork(networkId, false)) {
                    wifiManager.saveConfiguration();
                    return true;
                } else {
                    Log.e(LOG_TAG, "addEapNetwork enableNetwork failure");
                }
            } else {
                Log.e(LOG_TAG, "addEapNetwork addNetwork failure");
            }
        }
        // Non-EAP SSIDs and any add or enable failure end here with false.
        return false;
    }

    /**
     * 端末に登録されているPasspoint設定を登録する.
     * @return true:全成功 false:失敗あり
     */
    public boolean addPasspointNetworks(){
        WifiManager wifiManager=(WifiManager)PSAApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean result = true;
        // Combined like addEapNetworks: every Passpoint entry is tried and one false makes the
        // total false, so below API 29 any Passpoint entry makes the result false.
        for (SsidVo wifiState : getWifiStateList()) {
            // Passpoint以外は対象外
            if(! wifiState.isHotspot){
                continue;
            }
            boolean addResult = addPasspointNetwork(wifiState, wifiManager);
            result = result && addResult;
        }
        return result;
    }

    /**
     * Registers one Passpoint entry, on API 29 as a PasspointConfiguration and from API 30 as a
     * single network suggestion; it returns false below 29, for non-Passpoint entries, when the
     * builder yields null, or on any exception, which is logged.
     */
    private boolean addPasspointNetwork(SsidVo wifiState, WifiManager wifiManager){
        // Passpointはmin29から
        if(Build.VERSION.SDK_INT < 29){
            return false;
        }

        if(wifiState.isHotspot){
            try {
                final WifiPasspointConfigurationState passpointState = new WifiPasspointConfigurationState(wifiState);
                if (Build.VERSION.SDK_INT == 29) {
                    PasspointConfiguration config = passpointState.createPasspointConfigurationAndroid10();
                    if(config == null){
                        return false;
                    }
                    // This call returns no status, so reaching the next line counts as success;
                    // its failures surface only as exceptions, which the catch below turns into
                    // false.
                    wifiManager.addOrUpdatePasspointConfiguration(config);
                    Log.d(LOG_TAG, "Passpoint addOrUpdatePasspointConfiguration: Android10");
                    return true;
                } else {
                    List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
                    WifiNetworkSuggestion s = passpointState.createPasspointNetworkSuggestion();
                    if(s == null){
                        return false;
                    }
                    else{
                        suggestions.add(s);
                    }
                    final int netResult = wifiManager.addNetworkSuggestions(suggestions);
                    Log.d(LOG_TAG, "Passpoint createPasspointNetworkSuggestion: Android11 | " + suggestionsResult(netResult));
                    // Only STATUS_NETWORK_SUGGESTIONS_SUCCESS counts; a duplicate or per-app limit
                    // status returns false.
                    return (netResult == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS);
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Passpoint", e);
            }
        }
        return false;
    }


    /**
     * SSIDリストを取得.
     * @return SSIDリスト
     */
    public ArrayList<SsidVo> getWifiStateList(){
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds SsidVo
        // objects rather than maps.
        Type listType = new TypeToken<List<SsidVo>>(){}.getType();
        // A missing WI2_SSID_LIST key falls back to "[]", giving an empty list, so loops over the
        // result simply do nothing.
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).getString("WI2_SSID_LIST", "[]"), listType);
    }

    /**
     * 定数から文字列の取得.
     * @param statusCode 定数
     * @return 文字列
     */
    public static String suggestionsResult(int statusCode){
        switch (statusCode) {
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
            // Codes outside the six listed constants give an empty string, so unknown codes show
            // up blank in logs.
            default:
                return "";
        }
    }
}
