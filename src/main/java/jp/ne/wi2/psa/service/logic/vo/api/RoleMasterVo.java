package jp.ne.wi2.psa.service.logic.vo.api;

import java.util.List;

import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * ロールマスタ取得API(feature/master?type=role)レスポンスVO
 * <p>
 * The answer lists the roles of the service under "role"; the count is the number of entries and
 * the values come from the first entry. With no entry the count is 0 and the values are the
 * JsonUtil defaults (false / "").
 */
public class RoleMasterVo extends BaseApiResponseVo {

    //レスポンスステータスコード
    private final String responseCode;
    //ロール件数
    private final int count;
    //端末起動時点のTMS(データ節約)初期値
    private final boolean initTms;
    //TMSを使うか
    private final boolean useTms;
    //VPNを使うか
    private final boolean useVpn;
    //Secure Wi-Fi暗号機能 ("1","2":VPN利用 それ以外:未利用)
    private final String secureWifi;
    //OpenRoaming機能
    private final String openRoaming;

    public RoleMasterVo(JSONObject jsonObject) {
        super(jsonObject);
        responseCode = JsonUtil.getString(jsonObject, "response_code");
        List<JSONObject> roles = JsonUtil.getObjectList(jsonObject, "role");
        // count covers every entry, but only the first entry supplies the values below. Nothing
        // here reads the later entries.
        count = roles.size();
        // A blank JSONObject stands in for a missing first entry. The same reads then run and
        // return JsonUtil's defaults instead of failing on get(0).
        JSONObject role = roles.isEmpty() ? new JSONObject() : roles.get(0);
        initTms = JsonUtil.getBoolean(role, "tms_init_value");
        useTms = JsonUtil.getBoolean(role, "tms");
        useVpn = JsonUtil.getBoolean(role, "vpn");
        secureWifi = JsonUtil.getString(role, "secure_wifi");
        openRoaming = JsonUtil.getString(role, "open_roaming");
    }

    public String getResponseCode() {
        return responseCode;
    }

    public int getCount() {
        return count;
    }

    public boolean getInitTms() {
        return initTms;
    }

    public boolean useTms() {
        return useTms;
    }

    public boolean useVpn() {
        return useVpn;
    }

    public String getSecureWifi() {
        return secureWifi;
    }

    public String getOpenRoaming() {
        return openRoaming;
    }
}
