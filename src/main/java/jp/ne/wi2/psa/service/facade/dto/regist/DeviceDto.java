/*
 * Gathers the device, OS, app version, push, location and notification state for sending to the
 * server. Stored values come from the default SharedPreferences, and identifiers come from Android
 * settings and the AppsFlyer SDK. The two constructors differ only in where the push token comes
 * from: the stored PUSH_TOKEN or an argument. saveDeviceData writes several of these values back
 * to the same preferences. The static getLocationService turns permission flags into a numeric
 * string code.
 */
package jp.ne.wi2.psa.service.facade.dto.regist;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

/**
 * Every field is public and serialized under its own name. push_notice stays a boolean, while the
 * other flags are the strings "1" or "0".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceDto extends BaseDto {
    /** デバイスID */
    public String device_id;
    /** OSタイプ */
    public String os_type;
    /** OSバージョン */
    public String os_version;
    /** 機種名 */
    public String model;
    /** アプリバージョン */
    public String app_version;
    /** アプリ内部用バージョン */
    public String app_version_internal;
    /** アプリビルドバージョン */
    public String build_version;
    /** プッシュトークン */
    public String push_token;
    /** デバイス識別子 */
    public String device_unique_id;
    /** アプリフライヤーID */
    public String appsflyer_id;
    /** 位置情報フラグ */
    public String location_service;
    /** 位置情報権限 */
    public String location_service_status;
    /** プッシュ通知フラグ */
    public boolean push_notice;
    /** アプリ通知フラグ */
    public String app_notice;
    /** WiFi自動設定の設定状態 */
    public String openroaming;

    /**
     * コンストラクタ
     * @param locationService locationService
     * @param appLocationService appLocationService
     * @param pushNotice プッシュ通知フラグ
     */
    public DeviceDto(String locationService, boolean appLocationService, boolean pushNotice) {

        // Reads the application context's default preferences, the same store saveDeviceData
        // writes. Missing keys fall back as follows: DEVICE_ID and PUSH_TOKEN to an empty string,
        // SETTING_NOTIFICATION to true so app_notice becomes "1", and SETTING_OPEN_ROAMING to
        // false so openroaming becomes "0". appLocationService becomes "1" or "0". The version
        // strings are literals, so both constructors must change together. model takes the
        // Build.BRAND value.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());

        // デバイスID
        this.device_id = sharedPreferences.getString("DEVICE_ID", "");
        // OSタイプ
        this.os_type = "android";
        // OSバージョン
        this.os_version = Build.VERSION.RELEASE;
        // 機種名
        this.model = Build.BRAND;
        // アプリバージョン
        this.app_version = "1.15.5";
        // アプリ内部用バージョン
        this.app_version_internal = String.valueOf(1305);
        // アプリビルドバージョン
        this.build_version = "";
        // プッシュトークン
        this.push_token = sharedPreferences.getString("PUSH_TOKEN", "");
        // デバイス識別子
        this.device_unique_id = Settings.Secure.getString(PSAApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // AppsFlyerID
        this.appsflyer_id = AppsFlyerLib.getInstance().getAppsFlyerUID(PSAApp.getContext());
        // 位置情報フラグ
        this.location_service = locationService;
        // アプリ位置情報権限
        this.location_service_status = appLocationService ? "1" : "0";
        // プッシュ通知フラグ
        this.push_notice = pushNotice;
        // アプリ通知フラグ
        this.app_notice = sharedPreferences.getBoolean("SETTING_NOTIFICATION", true) ? "1" : "0";
        // WiFi自動設定の設定状態
        openroaming = sharedPreferences.getBoolean("SETTING_OPEN_ROAMING", false) ? "1" : "0";
    }

    /**
     * コンストラクタ
     * @param pushToken pushToken
     * @param locationService locationService
     * @param appLocationService appLocationService
     * @param pushNotice プッシュ通知フラグ
     */
    public DeviceDto(String pushToken, String locationService, boolean appLocationService, boolean pushNotice) {

        // Works the same as the other constructor, except that the push token comes from the
        // argument instead of the stored PUSH_TOKEN. This lets a token that has not been saved yet
        // be sent. A field added to one constructor must be added to the other.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());

        // デバイスID
        this.device_id = sharedPreferences.getString("DEVICE_ID", "");
        // OSタイプ
        this.os_type = "android";
        // OSバージョン
        this.os_version = Build.VERSION.RELEASE;
        // 機種名
        this.model = Build.BRAND;
        // アプリバージョン
        this.app_version = "1.15.5";
        // アプリ内部用バージョン
        this.app_version_internal = String.valueOf(1305);
        // アプリビルドバージョン
        this.build_version = "";
        // プッシュトークン
        this.push_token = pushToken;
        // デバイス識別子
        this.device_unique_id = Settings.Secure.getString(PSAApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // AppsFlyerID
        this.appsflyer_id = AppsFlyerLib.getInstance().getAppsFlyerUID(PSAApp.getContext());
        // 位置情報フラグ
        this.location_service = locationService;
        // アプリ位置情報権限
        this.location_service_status = appLocationService ? "1" : "0";
        // プッシュ通知フラグ
        this.push_notice = pushNotice;
        // アプリ通知フラグ
        this.app_notice = sharedPreferences.getBoolean("SETTING_NOTIFICATION", true) ? "1" : "0";
        // WiFi自動設定の設定状態
        this.openroaming = sharedPreferences.getBoolean("SETTING_OPEN_ROAMING", false) ? "1" : "0";
    }

    /**
     * デバイスの情報を保存
     * @param pushToken プッシュトークン
     */
    public void saveDeviceData(String pushToken) {

        // Uses the same default preferences the constructors read. A token saved here is picked up
        // as push_token by later instances made with the first constructor.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Only the OS, model, version, push token and identifier values are written. device_id and
        // the location and notice fields are left out.
        editor.putString("OS_TYPE", os_type);
        editor.putString("OS_VERSION", os_version);
        editor.putString("MODEL", model);
        editor.putString("APP_VERSION", app_version);
        editor.putString("APP_VERSION_INTERNAL", app_version_internal);
        editor.putString("BUILD_VERSION", build_version);
        // Stores the argument, not the push_token field, so the saved token can differ from the
        // one this instance carries.
        editor.putString("PUSH_TOKEN", pushToken);
        editor.putString("DEVICE_UNIQUE_ID", device_unique_id);
        editor.putString("APPSFLYER_ID", appsflyer_id);
        // commit writes synchronously and blocks the calling thread until the write finishes.
        editor.commit();
    }

    /**
     * 位置情報権限ステータス返却
     * @param isPermissionR isPermissionR
     * @param isPermissionCoarse isPermissionCoarse
     * @param isPermissionFine isPermissionFine
     * @return 位置情報権限ステータス
     */
    public static String getLocationService(boolean isPermissionR,
                                            boolean isPermissionCoarse,
                                            boolean isPermissionFine) {

        // The codes depend on the OS level. Above Android 11 (R): fine plus coarse gives "3", fine
        // alone "4", coarse alone "1", neither but isPermissionR gives "2", otherwise "0". On
        // Android 11 itself, fine gives "3" whether or not coarse is granted, coarse alone gives
        // "1", and isPermissionR is ignored. For example, Android 12 with only coarse granted
        // returns "1".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // The combined check must come before the single ones, or fine plus coarse would
            // return "4".
            if (isPermissionFine && isPermissionCoarse) {
                // 位置情報(高精度, 概ね)
                return "3";
            } else if (isPermissionFine) {
                // 位置情報(高精度)
                return "4";
            } else if (isPermissionCoarse) {
                // 位置情報(概ね)
                return "1";
            } else if (isPermissionR) {
                // 位置情報ON端末
                return "2";
            } else {
                // Reached only above Android 11 when all three flags are false.
                return "0";
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            // Android11のみ
            if (isPermissionFine) {
                // 位置情報(高精度, 概ね)
                return "3";
            } else if (isPermissionCoarse) {
                // 位置情報(概ね)
                return "1";
            } else {
                // 位置情報OFF端末
                return "0";
            }
        } else {
            // Android10以下
            if (isPermissionCoarse) {
                // On Android 10 and lower only the coarse flag counts, so fine granted without
                // coarse gives "0".
                return "1";
            } else {
                return "0";
            }
        }
    }
}
