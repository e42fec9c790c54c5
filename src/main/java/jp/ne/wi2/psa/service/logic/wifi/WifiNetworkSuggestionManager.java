/*
 * Adds, removes and re-registers this app's non-Passpoint Wi-Fi network suggestions, building each
 * one from the stored SSID list that WifiNetworkManager.getWifiStateList reads. One suggestion
 * passed in through setSuggestion is held in the shared singleton and steers the other methods:
 * isConnectedSSID compares against its SSID instead of the current one, isManualJoin reports on
 * it, and disconnect removes it in preference to other matches. registerManualSuggestions and
 * removeUnnecessarySuggestions both skip the SSID that isConnectedSSID accepts. Each removal first
 * checks that its list is non-empty, since an empty list makes removeNetworkSuggestions drop all
 * of the app's suggestions.
 */
package jp.ne.wi2.psa.service.logic.wifi;

import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.service.logic.vo.wifi.SsidVo;

public class WifiNetworkSuggestionManager {
    private static final String LOG_TAG = "WifiNetworkSuggestionManager";
    private static final WifiNetworkSuggestionManager instance = new WifiNetworkSuggestionManager();

    private WifiNetworkSuggestionManager(){}

    public static WifiNetworkSuggestionManager getInstance(){
        return instance;
    }

    /**
     * Held suggestion; only setSuggestion changes it, null means none is held, and it is the
     * singleton's only mutable state.
     */
    private WifiNetworkSuggestion mSuggestion = null;

    /**
     * Only stores the reference; the suggestion is not registered with WifiManager here.
     */
    public void setSuggestion(WifiNetworkSuggestion mSuggestion) {
        this.mSuggestion = mSuggestion;
    }

    /**
     * 接続中SSIDかどうか判定する
     * @param ssid 判定対象SSID
     * @return true:接続中 false:接続中でない
     */
    public boolean isConnectedSSID(String ssid){
        if (ssid != null) {
            // When a suggestion is held, its SSID is the one compared and WifiUtil.getSSID() is
            // not consulted; for example, with a held suggestion for A, isConnectedSSID("A") is
            // true even if the device is on B. A null SSID gives false.
            return ssid.equals(this.mSuggestion != null ? this.mSuggestion.getSsid() : WifiUtil.getSSID()) ? true : false;
        }
        return false;
    }

    /**
     * マニュアル接続時に格納されているSuggestionがあるか
     * @return true:あり false:なし
     */
    public boolean isManualJoin() {
        // isInitialAutojoinEnabled exists from API 30, so lower levels always report false.
        if (Build.VERSION.SDK_INT >= 30) {
            Log.d(LOG_TAG, "isManualJoin: "+this.mSuggestion);
            // True only when a suggestion is held and it was built with initial auto-join off.
            return this.mSuggestion != null && !this.mSuggestion.isInitialAutojoinEnabled();
        }
        return false;
    }

    /**
     * 指定されたSSIDのSuggestionを削除する
     *
     * @param wifiManager wifiManager
     */
    public void disconnect(WifiManager wifiManager, String targetSSID) {
        List<WifiNetworkSuggestion> removeTargetList = new ArrayList<>();
        // Passpoint suggestions are filtered out, so this method never removes one.
        List<WifiNetworkSuggestion> suggestions = wifiManager.getNetworkSuggestions().stream().filter(s->s.getPasspointConfig()==null).collect(Collectors.toList());

        // SSIDチェック
        if(targetSSID == null){
            Log.w(LOG_TAG, "disconnect: 対象SSIDがNULLのため切断しない");
            return;
        }

        // マニュアル接続で指定されたサジェストを優先して切断対象とする
        if(this.mSuggestion != null && targetSSID.equals(this.mSuggestion.getSsid())) {
            removeTargetList.add(this.mSuggestion);
        }
        else {
            for (WifiNetworkSuggestion s : suggestions) {
                if (targetSSID.equals(s.getSsid())) {
                    removeTargetList.add(s);
                }
            }
        }
        Log.d(LOG_TAG, String.format("切断サジェスチョン: %s", removeTargetList));

        // Guards against an empty list, which would remove every suggestion of the app.
        if(! removeTargetList.isEmpty()) {
            final int removeResult = wifiManager.removeNetworkSuggestions(removeTargetList);
            Log.d(LOG_TAG, String.format("removeResult: %s", suggestionsResult(removeResult)));
        }
        else{
            Log.w(LOG_TAG, "切断サジェスチョンなし");
        }
    }

    /**
     * サジェスト追加
     *
     * @param wifiManager wifiManager
     * @param ssidStr ssid str
     * @param autoJoin autoJoin
     * @return true:追加出来た false:追加失敗
     */
    public boolean createSuggestion(WifiManager wifiManager, String ssidStr, boolean autoJoin) {
        // 登録済みのSSIDリストから引数で渡されたSSIDの情報を取得
        Optional<SsidVo> wifiState = WifiNetworkManager.getInstance().getWifiStateList().stream().filter(s -> s.ssidStr.equals(ssidStr)).findFirst();
        // The first stored entry whose ssidStr equals the argument supplies the password and
        // encryption type; an SSID missing from the stored list returns false without calling
        // WifiManager.
        if(! wifiState.isPresent()){
            return false;
        }

        String pw = wifiState.get().password;
        String encryptionType = wifiState.get().encryptionType;

        // EAP is decided from the SSID through WifiUtil.isEap, not from the stored encryptionType,
        // so an EAP SSID never reaches the switch.
        boolean isEAP = WifiUtil.isEap(ssidStr);
        WifiNetworkSuggestion suggestion = null;
        WifiNetworkSuggestionState wfs = null;
        WifiNetworkSuggestionState.Type type = null;

        if (isEAP) {
            wfs = new WifiNetworkSuggestionState(ssidStr, pw, WifiNetworkSuggestionState.Type.ORIGINAL);
            // Each branch passes its own constant to the builder, 300 for EAP, 200 for WPA and 100
            // for open, and forwards the autoJoin flag unchanged.
            suggestion = wfs.createEapNetworkSuggestion(300, null, autoJoin);
        } else {
            // encryptionType must be non-null, since a switch on a null String throws
            // NullPointerException; values other than WPA, OPEN and None match no case, leave
            // suggestion null, and the method returns false.
            switch (encryptionType) {
                case "WPA":
                    type = WifiNetworkSuggestionState.Type.WPA;
                    wfs = new WifiNetworkSuggestionState(ssidStr, pw, WifiNetworkSuggestionState.Type.WPA);
                    suggestion = wfs.createAndroidNetworkSuggestion(200, null, autoJoin);
                    break;
                case "OPEN":
                case "None":
                    // フリンジ設定ONの場合OPENは登録しない
                    if(FringeSettings.useFringeSettings()){
                        Log.d(LOG_TAG, "createSuggestion: フリンジ設定ONのためOpenのサジェスト登録をしない");
                        break;
                    }
                    type = WifiNetworkSuggestionState.Type.OPEN;
                    wfs = new WifiNetworkSuggestionState(ssidStr, pw, WifiNetworkSuggestionState.Type.OPEN);
                    suggestion = wfs.createAndroidNetworkSuggestion(100, null, autoJoin);
                    break;
            }
            if(wfs != null) {
                Log.d(LOG_TAG, type + "(ssid:" + wfs.ssid + ")");
            }
        }

        if(suggestion != null) {
            List<WifiNetworkSuggestion> suggestions = new ArrayList<>();
            suggestions.add(suggestion);
            // The one-element list is added as a batch; only STATUS_NETWORK_SUGGESTIONS_SUCCESS
            // gives true, so a duplicate status for an already added suggestion returns false.
            final int netResult = wifiManager.addNetworkSuggestions(suggestions);
            Log.d(LOG_TAG, "createSuggestion サジェスト登録: " + suggestion);
            return netResult == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
        }
        return false;
    }

    /**
     * 手動接続以外で追加された自動接続のサジェストを削除し、保持しているSSIDリストからサジェストを再登録する
     *
     * @param wifiManager wifiManager
     * @param existingSuggestions 対象外とするSSIDのリスト
     */
    public void registerManualSuggestions(WifiManager wifiManager, List<String> existingSuggestions) {
        // Passpointは除く
        List<WifiNetworkSuggestion> list = wifiManager.getNetworkSuggestions().stream().filter(s -> s.getPasspointConfig() == null).collect(Collectors.toList());
        // The stored list is read up front but used only if the removal step below finds something
        // to remove.
        ArrayList<SsidVo> wifiStateList = WifiNetworkManager.getInstance().getWifiStateList();
        List<WifiNetworkSuggestion> removeList = new ArrayList<>();
        List<WifiNetworkSuggestion> retryList = new ArrayList<>();

        // A suggestion is removed only if its SSID is not in existingSuggestions, isConnectedSSID
        // rejects it, and its initial auto-join is on; suggestions with auto-join off are always
        // kept.
        for(WifiNetworkSuggestion s : list){
            // すでに保持しているときは対象外
            if (existingSuggestions.stream().anyMatch(e -> e.equals(s.getSsid()))) {
                continue;
            }
            // 接続中SSIDははずすとネットワークが切れるので対象外
            if(isConnectedSSID(s.getSsid())) {
                Log.d(LOG_TAG, "registerManualSuggestions 接続中SSID 削除対象外 " + s.getSsid() + " | " + s.getBssid());
                continue;
            }
            // Not AutoJoinは対象外
            if(! s.isInitialAutojoinEnabled()){
                continue;
            }
            removeList.add(s);
        }
        // Re-registration runs only when something was removed; with nothing removed, stored
        // entries lacking a suggestion are not added here.
        if(! removeList.isEmpty()) {
            wifiManager.removeNetworkSuggestions(removeList);
            Log.d(LOG_TAG, "registerManualSuggestions 削除: " + removeList);

            // 削除しなかったサジェストと同じSSIDは再登録しない
            List<String> keptSsids = list.stream().filter(k -> !removeList.contains(k))
                    .map(WifiNetworkSuggestion::getSsid).collect(Collectors.toList());
            // keptSsids holds the SSID of every fetched suggestion not removed. Example: fetched A
            // (auto-join on), B (auto-join off), C (connected), with existingSuggestions empty; A
            // is removed, keptSsids is B and C, and from a stored list A, B, D (OPEN) only A is
            // rebuilt.
            for(SsidVo s : wifiStateList){
                if (existingSuggestions.stream().anyMatch(e -> e.equals(s.ssidStr))) {
                    continue;
                }
                if (keptSsids.contains(s.ssidStr)) {
                    continue;
                }

                String ssidStr = s.ssidStr;
                String pw = s.password;
                String encType = s.encryptionType;

                boolean isEAP = WifiUtil.isEap(ssidStr);
                WifiNetworkSuggestion suggestion = null;
                WifiNetworkSuggestionState wfs = null;
                WifiNetworkSuggestionState.Type type = null;

                if (isEAP) {
                    wfs = new WifiNetworkSuggestionState(ssidStr, pw, WifiNetworkSuggestionState.Type.ORIGINAL);
                    // The no-argument builders are used here, unlike createSuggestion, so no
                    // constant or auto-join flag is passed.
                    suggestion = wfs.createEapNetworkSuggestion();
                } else {
                    switch (encType) {
                        // Inside the switch, continue moves on to the next stored entry, so open
                        // networks are never re-registered; encryption types other than WPA leave
                        // wfs null and add nothing.
                        case "OPEN":
                        case "None":
                            // Openは登録しない
                            continue;
                        case "WPA":
                            type = WifiNetworkSuggestionState.Type.WPA;
                            wfs = new WifiNetworkSuggestionState(ssidStr, pw, WifiNetworkSuggestionState.Type.WPA);
                            break;
                    }
                    if (wfs != null) {
                        suggestion = wfs.createAndroidNetworkSuggestion();
                        Log.d(LOG_TAG, type + "(ssid:" + wfs.ssid + ")");
                    }
                }

                if(suggestion != null) {
                    retryList.add(suggestion);
                }
            }
            if(! retryList.isEmpty()) {
                // All rebuilt suggestions go in one batch, and the returned status is not checked.
                wifiManager.addNetworkSuggestions(retryList);
            }
            else{
                Log.d(LOG_TAG, "registerManualSuggestions 登録対象なし");
            }
        }
        else{
            Log.d(LOG_TAG, "registerManualSuggestions 削除対象なし");
        }
    }

    /**
     * 提供AP一覧取得時に不要となった同SSIDのサジェストを削除する
     * @param wifiManager wifiManager
     * @param resultFilteredBySSID 提供一覧結果
     * @param isRemoveOldBssidOnly true:同SSIDで別BSSIDのものを削除 false:同SSIDでBSSID指定ありのものをすべて削除
     */
    public void removeUnnecessarySuggestions(WifiManager wifiManager, List<WifiNetworkSuggestion> resultFilteredBySSID, boolean isRemoveOldBssidOnly){
        // Passpointは除く
        List<WifiNetworkSuggestion> suggestions = wifiManager.getNetworkSuggestions().stream().filter(s -> s.getPasspointConfig() == null).collect(Collectors.toList());

        List<WifiNetworkSuggestion> removeList = new ArrayList<>();
        // Example: target X with BSSID b1 against current X/b1, X/b2 and X without a BSSID; with
        // isRemoveOldBssidOnly true, X/b2 and the BSSID-less X are removed, since equals on null
        // is false; with false, X/b1 and X/b2 are removed.
        for(WifiNetworkSuggestion target : resultFilteredBySSID){
            // 接続中SSIDははずすとネットワークが切れるので対象外
            if(isConnectedSSID(target.getSsid())) {
                Log.d(LOG_TAG, "removeUnnecessarySuggestions 接続中SSID 削除対象外 " + target.getSsid() + " | " + target.getBssid());
                continue;
            }
            // In the true case target.getBssid() is dereferenced, so targets must then carry a
            // BSSID.
            removeList.addAll(
                    isRemoveOldBssidOnly
                            ? suggestions.stream().filter(s->(s.getSsid().equals(target.getSsid()) && !target.getBssid().equals(s.getBssid()))).collect(Collectors.toList())
                            : suggestions.stream().filter(s->(s.getSsid().equals(target.getSsid()) && s.getBssid() != null)).collect(Collectors.toList())
            );
        }

        Log.d(LOG_TAG, "不要サジェスト " + removeList);
        // Skipped when empty, because an empty list would remove every suggestion of the app.
        if(! removeList.isEmpty()) {
            final int removeResult = wifiManager.removeNetworkSuggestions(removeList);
            Log.d(LOG_TAG, "removeUnnecessarySuggestions result :" + suggestionsResult(removeResult));
        }
    }

    /**
     * Same mapping as WifiNetworkManager.suggestionsResult, plus codes 6 and 7 matched by literal
     * value with the names shown; any other code gives an empty string.
     */
    private String suggestionsResult(int statusCode){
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
            case 6:
                return "STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_NOT_ALLOWED";
            case 7:
                return "STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_INVALID";
            default:
                return "";
        }
    }
}
