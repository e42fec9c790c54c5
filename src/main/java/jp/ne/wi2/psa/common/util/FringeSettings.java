/*
 * Keeps the app's network connection settings in the default SharedPreferences and refreshes their
 * server-supplied master values. When unset, the user choices (signal check, strength level 1 to
 * 5, 5G priority) fall back to master defaults stored under keys ending in _MST. setMasterValue
 * writes those defaults once, and overwrites the per-level connect and disconnect thresholds and
 * the update date on every successful fetch. Unless forced, callFringeSettingsApi fetches only
 * after UPDATE_INTERVAL days have passed since that date. useFringeSettings combines OS version,
 * account and manufacturer checks with the two user flags.
 */
package jp.ne.wi2.psa.common.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Date;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.FringeSettingVo;

import org.json.JSONObject;

public class FringeSettings {
    private static final String LOG_TAG = FringeSettings.class.getSimpleName();

    /** SharedPreferences */
    private static final SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
    /** 5G優先設定の変更有無 */
    private static boolean change5GHzFlg = false;

    /** 信号確認機能を制御するフラグ確認メソッド */
    public static boolean checkWeakNetworkConnect() {
        // An unset user choice falls back to the master default, which is false until a master
        // value has been saved, so the check stays off until the user or the server turns it on.
        return sharedPreference.getBoolean("SETTING_NETWORK_SIGNAL_CHECK", isWeakNetworkConnectDefault());
    }

    /** 信号確認機能を制御するフラグ設定メソッド */
    public static void setCheckWeakNetworkConnect(boolean isEnableSignalCheck) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean("SETTING_NETWORK_SIGNAL_CHECK", isEnableSignalCheck);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following read already sees the new value.
        editor.apply();
    }

    /**
     * 信号の強さレベル(1～5)を取得するメソッド
     */
    public static int getRssiLevel() {
        // An unset level falls back to the master default level, or 3 before any master value
        // exists; the border getters treat any value other than 2 to 5 as level 1.
        return sharedPreference.getInt("SETTING_NETWORK_CONNECT_LEVEL", getRssiDefaultLevel());
    }

    /**
     * 信号の強さレベル(1～5)を設定するメソッド
     */
    public static void setRssiLevel(int level) {
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt("SETTING_NETWORK_CONNECT_LEVEL", level);
        editor.apply();
    }

    /** 5Gを優先的に接続するか */
    public static boolean isPrioritize5G() {
        return sharedPreference.getBoolean("SETTING_NETWORK_PRIORITY_5G_CHECK", isPrioritize5GDefault());
    }

    /** 5Gを優先的に接続設定メソッド */
    public static void setPrioritize5G(boolean isPrioritize5G) {
        // The change flag is raised before saving, even when the value is unchanged; it lives only
        // in the static field, so it is not persisted and starts false in each new process.
        setChangePrioritize5G(true);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean("SETTING_NETWORK_PRIORITY_5G_CHECK", isPrioritize5G);
        editor.apply();
    }

    /** 5G優先設定の変更有無を取得 */
    public static boolean isChangePrioritize5G() {
        return change5GHzFlg;
    }

    /** 5G優先設定の変更有無を設定 */
    public static void setChangePrioritize5G(boolean check) {
        change5GHzFlg = check;
    }

    /**
     * 五段階選択中の接続閾値を取得
     */
    public static int getRssiConnectBorder() {
        String sharedKey;
        int defInt;
        // Level 4, for example, reads SETTING_NETWORK_CONNECT_LEVEL4 and falls back to the
        // default_connect_level4 resource when no server value has been saved. Level 1 and any
        // unrecognised level share the default branch.
        switch (getRssiLevel()) {
            case RSSI_LEVEL5:
                sharedKey = "SETTING_NETWORK_CONNECT_LEVEL5";
                defInt = ResourceUtil.getInteger(R.integer.default_connect_level5);
                break;
            case RSSI_LEVEL4:
                sharedKey = "SETTING_NETWORK_CONNECT_LEVEL4";
                defInt = ResourceUtil.getInteger(R.integer.default_connect_level4);
                break;
            case RSSI_LEVEL3:
                sharedKey = "SETTING_NETWORK_CONNECT_LEVEL3";
                defInt = ResourceUtil.getInteger(R.integer.default_connect_level3);
                break;
            case RSSI_LEVEL2:
                sharedKey = "SETTING_NETWORK_CONNECT_LEVEL2";
                defInt = ResourceUtil.getInteger(R.integer.default_connect_level2);
                break;
            case RSSI_LEVEL1:
            default:
                sharedKey = "SETTING_NETWORK_CONNECT_LEVEL1";
                defInt = ResourceUtil.getInteger(R.integer.default_connect_level1);
                break;
        }
        return sharedPreference.getInt(sharedKey, defInt);
    }

    /**
     * 五段階選択中の切断閾値を取得
     */
    public static int getRssiDisconnectBorder() {
        String sharedKey;
        int defInt;
        // Mirrors getRssiConnectBorder with the DISCONNECT keys and resources, so a given level
        // selects a matching connect and disconnect pair.
        switch (getRssiLevel()) {
            case RSSI_LEVEL5:
                sharedKey = "SETTING_NETWORK_DISCONNECT_LEVEL5";
                defInt = ResourceUtil.getInteger(R.integer.default_disconnect_level5);
                break;
            case RSSI_LEVEL4:
                sharedKey = "SETTING_NETWORK_DISCONNECT_LEVEL4";
                defInt = ResourceUtil.getInteger(R.integer.default_disconnect_level4);
                break;
            case RSSI_LEVEL3:
                sharedKey = "SETTING_NETWORK_DISCONNECT_LEVEL3";
                defInt = ResourceUtil.getInteger(R.integer.default_disconnect_level3);
                break;
            case RSSI_LEVEL2:
                sharedKey = "SETTING_NETWORK_DISCONNECT_LEVEL2";
                defInt = ResourceUtil.getInteger(R.integer.default_disconnect_level2);
                break;
            case RSSI_LEVEL1:
            default:
                sharedKey = "SETTING_NETWORK_DISCONNECT_LEVEL1";
                defInt = ResourceUtil.getInteger(R.integer.default_disconnect_level1);
                break;
        }
        return sharedPreference.getInt(sharedKey, defInt);
    }

    /**
     * サーバーから取得したフリンジマスタ設定値を引数の設定内容でSharedPreferencesに保存するメソッド<br>
     * 初期値は未保存の場合のみ保存し、閾値と更新日時は毎回上書きする
     */
    public static void setMasterValue(FringeSettingVo settingVo) {
        // settingVo must be non-null, since its toString is called for the log before anything is
        // saved.
        Log.d(LOG_TAG, String.format("フリンジマスタ設定: %s", settingVo.toString()));

        SharedPreferences sharedPreferences = sharedPreference;
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // 初期値のSharedPreferences が存在する場合は、デフォルト値をすでに保存しているので保存しない
        boolean isNotDefaultValue = sharedPreferences.contains("SETTING_NETWORK_SIGNAL_CHECK_MST");
        if (!isNotDefaultValue) {
            editor.putBoolean("SETTING_NETWORK_SIGNAL_CHECK_MST", settingVo.isSignalCheckSwitch());
            editor.putInt("SETTING_NETWORK_RSSI_DEFAULT_LEVEL_MST", settingVo.getDefaultLevel());
            editor.putBoolean("SETTING_NETWORK_PRIORITY_5G_CHECK_MST", settingVo.isPrioritize5GSwitch());
            Log.d(LOG_TAG, String.format("初期値設定 弱電SW: %s デフォルトレベル: %s 5G優先: %s", settingVo.isSignalCheckSwitch(), settingVo.getDefaultLevel(), settingVo.isPrioritize5GSwitch()));
        }

        // 上書き保存するもの
        editor.putInt("SETTING_NETWORK_CONNECT_LEVEL1", settingVo.getRssiConnectLevel1());
        editor.putInt("SETTING_NETWORK_CONNECT_LEVEL2", settingVo.getRssiConnectLevel2());
        editor.putInt("SETTING_NETWORK_CONNECT_LEVEL3", settingVo.getRssiConnectLevel3());
        editor.putInt("SETTING_NETWORK_CONNECT_LEVEL4", settingVo.getRssiConnectLevel4());
        editor.putInt("SETTING_NETWORK_CONNECT_LEVEL5", settingVo.getRssiConnectLevel5());
        editor.putInt("SETTING_NETWORK_DISCONNECT_LEVEL1", settingVo.getRssiDisconnectLevel1());
        editor.putInt("SETTING_NETWORK_DISCONNECT_LEVEL2", settingVo.getRssiDisconnectLevel2());
        editor.putInt("SETTING_NETWORK_DISCONNECT_LEVEL3", settingVo.getRssiDisconnectLevel3());
        editor.putInt("SETTING_NETWORK_DISCONNECT_LEVEL4", settingVo.getRssiDisconnectLevel4());
        editor.putInt("SETTING_NETWORK_DISCONNECT_LEVEL5", settingVo.getRssiDisconnectLevel5());
        // 前回更新日時は、毎回更新
        editor.putString("SETTING_NETWORK_UPDATE_DATE", DateUtil.format(new Date(), "yyyy/MM/dd HH:mm:ss"));
        // All puts, including the conditional master defaults, are committed together by this
        // single apply.
        editor.apply();
    }

    /**
     * Level constants used as switch labels in the border getters, which requires them to stay
     * compile-time constants.
     */
    public static final int RSSI_LEVEL1 = 1;
    public static final int RSSI_LEVEL2 = 2;
    public static final int RSSI_LEVEL3 = 3;
    public static final int RSSI_LEVEL4 = 4;
    public static final int RSSI_LEVEL5 = 5;

    /**
     * Added to the stored update date by isUpdatable to decide when the next fetch is due.
     */
    public static final int UPDATE_INTERVAL = 7;  // 更新間隔（日）

    // フリンジ制御機能を使用するか
    public static boolean useFringeSettings() {
        // Android10 （q）では強制OFF
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            return false;
        }

        // eConnectアカウントの場合、フリンジ制御を使用しない
        if (AccountUtil.isEconnectAccount()) {
            return false;
        }

        // 製造メーカー確認
        if (DeviceUtil.isIgnoringSuggestionManufacturer()) {
            return false;
        }

        // 信号確認・5G優先のフラグを確認して設定値を読み込む
        return checkWeakNetworkConnect() || isPrioritize5G();
    }

    /** サーバーのデフォルト値 */
    private static boolean isWeakNetworkConnectDefault() {
        return sharedPreference.getBoolean("SETTING_NETWORK_SIGNAL_CHECK_MST", false);
    }

    /** サーバーの信号強さ設定の標準レベル(未設定時:3) */
    private static int getRssiDefaultLevel() {
        return sharedPreference.getInt("SETTING_NETWORK_RSSI_DEFAULT_LEVEL_MST", 3);
    }

    /** 5G優先のサーバーのデフォルト値 */
    private static boolean isPrioritize5GDefault() {
        return sharedPreference.getBoolean("SETTING_NETWORK_PRIORITY_5G_CHECK_MST", false);
    }

    /** サーバーからフリンジマスタ設定値の取得 */
    public static void callFringeSettingsApi(boolean force) {
        // The outer catch logs any exception from the gating checks or from starting the API call,
        // so this method does not throw to its caller.
        try {
            // Android10 （q）では強制OFF
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                return;
            }

            // eConnectアカウントの場合、フリンジ制御を使用しない
            if (AccountUtil.isEconnectAccount()) {
                return;
            }

            // 前回取得日時と比較して、サーバーからのフリンジマスタ設定値の取得可否判定
            if (isUpdatable() || force) {
                ApiAccessorImpl.getInstance().callFringeSettingsApi(new MainThreadCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        FringeSettingVo fringeSettingVo = new FringeSettingVo(jsonObject);
                        // Only the string "200" saves the settings and moves the update date
                        // forward. Any other code, or onFail, leaves the stored values and date
                        // unchanged, so the next call is not postponed.
                        switch (fringeSettingVo.getResponseCode()) {
                            case "200":
                                Log.d(LOG_TAG, "callFringeSettingsApi success.");
                                // サーバーから取得したフリンジマスタ設定値を引数の設定内容でSharedPreferencesに保存するメソッド
                                setMasterValue(fringeSettingVo);
                                break;
                            default:
                                Log.w(LOG_TAG, "callFringeSettingsApi fail. " + fringeSettingVo.getResponseCode());
                                break;
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        Log.e(LOG_TAG, "callFringeSettingsApi fail. " + e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "callFringeSettingsApi fail.", e);
        }
    }

    /** 前回取得日時と比較して、サーバーからのフリンジマスタ設定値の取得可否判定メソッド */
    private static boolean isUpdatable() {
        // An empty string stands for never fetched, and the getString default gives the same
        // result when the key is missing.
        String updateDateStr = sharedPreference.getString("SETTING_NETWORK_UPDATE_DATE", "");
        // 文字列は空または「yyyy/MM/dd HH:mm:ss」形式
        if (updateDateStr.isEmpty()) {
            return true; // 未取得の場合は取得する
        }

        // 前回取得日時に更新間隔を加えた日時を現在日時が過ぎていれば取得する
        Date checkDate = DateUtil.parseDate(updateDateStr, "yyyy/MM/dd HH:mm:ss");
        Date now = DateUtil.now();
        Date updateDate = DateUtil.addDay(checkDate, UPDATE_INTERVAL);
        Log.d(LOG_TAG, String.format("フリンジマスタ更新チェック 現在:%s 更新:%s", now, updateDate));
        return now.compareTo(updateDate) > 0;
    }
}
