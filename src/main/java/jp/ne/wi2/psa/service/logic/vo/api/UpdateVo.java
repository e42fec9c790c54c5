package jp.ne.wi2.psa.service.logic.vo.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * 更新情報取得API(feature/update)レスポンスVO
 * <p>
 * The answer carries the Free Wi-Fi master (SSIDs that log in through the Web API). A "200" answer
 * is kept as the not-yet-agreed list: NOT_AGREE_FREE_WIFI_SSID_LIST (Gson JSON of
 * {@link WifiAuthInfo.Ssid}) and NOT_AGREE_FREE_WIFI_UPDATE_DATE. The screens move both to
 * AGREE_FREE_WIFI_SSID_LIST / WIFI_AUTH_INFO_UPDATE_DATE once the user agrees, and
 * WifiUtil.getWifiAuthInfo reads the agreed list back.
 */
public class UpdateVo extends BaseApiResponseVo {

    //レスポンスステータスコード
    private final String responseCode;
    //Free Wi-Fi認証情報
    public final WifiAuthInfo wifiAuthInfo;

    public UpdateVo(JSONObject jsonObject) {
        super(jsonObject);
        responseCode = JsonUtil.getString(jsonObject, "response_code");

        JSONObject info = JsonUtil.getObject(jsonObject, "wifi_auth_info");
        // Always created, so wifiAuthInfo is never null, even when the answer has no
        // wifi_auth_info.
        wifiAuthInfo = new WifiAuthInfo();
        // A missing date reads as "", never null, so callers can compare it with equals.
        wifiAuthInfo.updateDate = JsonUtil.getString(info, "update_date");
        // SSIDs keep the response order.
        for (JSONObject ssidJson : JsonUtil.getObjectList(info, "ssid_list")) {
            WifiAuthInfo.Ssid ssid = new WifiAuthInfo.Ssid();
            ssid.ssidName = JsonUtil.getString(ssidJson, "ssid_name");
            ssid.secure = JsonUtil.getBoolean(ssidJson, "secure");
            wifiAuthInfo.ssidList.add(ssid);
        }

        // 未同意のSSIDリストと更新日付として保持する
        if ("200".equals(responseCode)) {
            // Building this VO from a 200 answer writes preferences as a side effect. Each time,
            // it replaces the stored not-agreed list and date, even with an empty list. Other
            // codes leave them untouched.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
            // Gson writes each Ssid under its field names. Renaming ssidName or secure loses that
            // value in lists already stored.
            editor.putString("NOT_AGREE_FREE_WIFI_SSID_LIST", new Gson().toJson(wifiAuthInfo.ssidList));
            editor.putString("NOT_AGREE_FREE_WIFI_UPDATE_DATE", wifiAuthInfo.updateDate);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background. The result of the write is not reported.
            editor.apply();
        }
    }

    /**
     * Free Wi-Fi認証情報
     */
    public static class WifiAuthInfo {
        //更新日付
        public String updateDate;
        //SSIDリスト
        public List<Ssid> ssidList = new ArrayList<>();

        /**
         * Free Wi-FiのSSID情報. Stored in preferences with Gson, so the field names are the
         * stored keys.
         */
        public static class Ssid {
            //SSID
            public String ssidName;
            //暗号化されているか
            public boolean secure;
        }
    }
}
