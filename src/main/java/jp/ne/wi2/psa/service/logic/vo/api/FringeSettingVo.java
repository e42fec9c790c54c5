/*
 * Reads Wi-Fi connection tuning values from a settings response: two on/off switches, a default
 * RSSI level, five connect and five disconnect RSSI thresholds and a connection control time.
 * Every int read also passes a matching integer from the app resources to JsonUtil.getInt, one
 * resource per key. The constructor fixes all values in final fields, and toString prints every
 * one of them.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * 設定処理
 */
public class FringeSettingVo extends BaseApiResponseVo {

    /**
     * Builds "FringeSettingVo{responseCode='...', ...}" from the final fields, so it shows the
     * values fixed at construction. Using fields declared further down is allowed, because
     * declaration order does not matter inside methods.
     */
    @Override
    public String toString() {
        return "FringeSettingVo{" +
            "responseCode='" + responseCode + '\'' +
            ", signalCheckSwitch=" + signalCheckSwitch +
            ", prioritize5GSwitch=" + prioritize5GSwitch +
            ", defaultLevel=" + defaultLevel +
            ", rssiConnectLevel1=" + rssiConnectLevel1 +
            ", rssiConnectLevel2=" + rssiConnectLevel2 +
            ", rssiConnectLevel3=" + rssiConnectLevel3 +
            ", rssiConnectLevel4=" + rssiConnectLevel4 +
            ", rssiConnectLevel5=" + rssiConnectLevel5 +
            ", rssiDisconnectLevel1=" + rssiDisconnectLevel1 +
            ", rssiDisconnectLevel2=" + rssiDisconnectLevel2 +
            ", rssiDisconnectLevel3=" + rssiDisconnectLevel3 +
            ", rssiDisconnectLevel4=" + rssiDisconnectLevel4 +
            ", rssiDisconnectLevel5=" + rssiDisconnectLevel5 +
            ", connectControlTime=" + connectControlTime +
            '}';
    }

    //レスポンスコード
    private final String responseCode;
    //信号チェック機能の判定、on:1 / off:0
    private final boolean signalCheckSwitch;
    //5GHz帯を優先する判定、on: 1 / off:0
    private final boolean prioritize5GSwitch;
    //RSSI閾値レベル
    private final int defaultLevel;
    //RSSI閾値（接続）1
    private final int rssiConnectLevel1;
    //2
    private final int rssiConnectLevel2;
    //3
    private final int rssiConnectLevel3;
    //4
    private final int rssiConnectLevel4;
    //5
    private final int rssiConnectLevel5;
    //RSSI閾値（切断）1
    private final int rssiDisconnectLevel1;
    //2
    private final int rssiDisconnectLevel2;
    //3
    private final int rssiDisconnectLevel3;
    //4
    private final int rssiDisconnectLevel4;
    //5
    private final int rssiDisconnectLevel5;
    //WiFi接続制御時間(X秒)
    private final int connectControlTime;

        /**
     * コンストラクター
     */
    public FringeSettingVo(JSONObject jsonObject) {
        // The base class gets the whole object first, then each value is read from its top level.
        super(jsonObject);
        responseCode = JsonUtil.getString(jsonObject, "response_code");
        // JsonUtil.getBoolean turns the on/off flags into booleans; keys are looked up verbatim,
        // including the digit-led "5ghz_priority_switch".
        signalCheckSwitch = JsonUtil.getBoolean(jsonObject, "signal_check_switch");
        prioritize5GSwitch = JsonUtil.getBoolean(jsonObject, "5ghz_priority_switch");
        // Unlike the threshold keys, the level key carries an _android suffix.
        // R.integer.default_level is read through ResourceUtil each time an instance is built.
        defaultLevel = JsonUtil.getInt(jsonObject, "default_level_android", ResourceUtil.getInteger(R.integer.default_level));
        // Connect levels 1 to 5 and disconnect levels 1 to 5 each have their own key and their own
        // resource integer, so changing one resource affects only that level.
        rssiConnectLevel1 = JsonUtil.getInt(jsonObject, "rssi_connect_level1", ResourceUtil.getInteger(R.integer.default_connect_level1));
        rssiConnectLevel2 = JsonUtil.getInt(jsonObject, "rssi_connect_level2", ResourceUtil.getInteger(R.integer.default_connect_level2));
        rssiConnectLevel3 = JsonUtil.getInt(jsonObject, "rssi_connect_level3", ResourceUtil.getInteger(R.integer.default_connect_level3));
        rssiConnectLevel4 = JsonUtil.getInt(jsonObject, "rssi_connect_level4", ResourceUtil.getInteger(R.integer.default_connect_level4));
        rssiConnectLevel5 = JsonUtil.getInt(jsonObject, "rssi_connect_level5", ResourceUtil.getInteger(R.integer.default_connect_level5));
        rssiDisconnectLevel1 = JsonUtil.getInt(jsonObject, "rssi_disconnect_level1", ResourceUtil.getInteger(R.integer.default_disconnect_level1));
        rssiDisconnectLevel2 = JsonUtil.getInt(jsonObject, "rssi_disconnect_level2", ResourceUtil.getInteger(R.integer.default_disconnect_level2));
        rssiDisconnectLevel3 = JsonUtil.getInt(jsonObject, "rssi_disconnect_level3", ResourceUtil.getInteger(R.integer.default_disconnect_level3));
        rssiDisconnectLevel4 = JsonUtil.getInt(jsonObject, "rssi_disconnect_level4", ResourceUtil.getInteger(R.integer.default_disconnect_level4));
        rssiDisconnectLevel5 = JsonUtil.getInt(jsonObject, "rssi_disconnect_level5", ResourceUtil.getInteger(R.integer.default_disconnect_level5));
        // connect_control_time pairs with R.integer.wifi_connect_control_time, the only resource
        // here without the default_ prefix.
        connectControlTime = JsonUtil.getInt(jsonObject, "connect_control_time", ResourceUtil.getInteger(R.integer.wifi_connect_control_time));
    }

    public String getResponseCode() {
        return responseCode;
    }

    public boolean isSignalCheckSwitch() {
        return signalCheckSwitch;
    }

    public boolean isPrioritize5GSwitch() {
        return prioritize5GSwitch;
    }

    public int getDefaultLevel() {
        return defaultLevel;
    }

    public int getRssiConnectLevel1() {
        return rssiConnectLevel1;
    }

    public int getRssiConnectLevel2() {
        return rssiConnectLevel2;
    }

    public int getRssiConnectLevel3() {
        return rssiConnectLevel3;
    }

    public int getRssiConnectLevel4() {
        return rssiConnectLevel4;
    }

    public int getRssiConnectLevel5() {
        return rssiConnectLevel5;
    }

    /**
     * The disconnect thresholds are kept apart from the connect thresholds with the same number;
     * nothing in this class compares or orders the two sets.
     */
    public int getRssiDisconnectLevel1() {
        return rssiDisconnectLevel1;
    }

    public int getRssiDisconnectLevel2() {
        return rssiDisconnectLevel2;
    }

    public int getRssiDisconnectLevel3() {
        return rssiDisconnectLevel3;
    }

    public int getRssiDisconnectLevel4() {
        return rssiDisconnectLevel4;
    }

    public int getRssiDisconnectLevel5() {
        return rssiDisconnectLevel5;
    }
}
