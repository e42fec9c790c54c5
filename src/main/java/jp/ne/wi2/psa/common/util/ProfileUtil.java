package jp.ne.wi2.psa.common.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;

/**
 * ダウンロードするWiFi接続PROFILEの種別を決めるユーティリティクラス.
 */
public final class ProfileUtil {

    private ProfileUtil() {
    }

    /**
     * 現在の設定に合うPROFILE種別を返します.
     * <p>
     * With the Free Wi-Fi setting on, the extended profile (which also holds the Free Wi-Fi
     * SSIDs) is chosen; otherwise the basic one. eConnect accounts get the eConnect variants.
     *
     * @return PROFILE種別
     */
    public static ProfileDto.ProfileType getProfileType() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // An unset SETTING_FREE_WIFI counts as off, so the basic profile is the default.
        if (!prefs.getBoolean("SETTING_FREE_WIFI", false)) {
            return getProfileBasicType();
        }
        // The Free Wi-Fi setting is checked first; the eConnect check then picks the variant
        // within each group.
        return AccountUtil.isEconnectAccount()
                ? ProfileDto.ProfileType.EXTENDED_ECONNECT
                : ProfileDto.ProfileType.EXTENDED;
    }

    /**
     * 基本のPROFILE種別を返します(eConnectアカウントはeConnect用).
     *
     * @return PROFILE種別
     */
    public static ProfileDto.ProfileType getProfileBasicType() {
        // Decided on each call from the current account.
        return AccountUtil.isEconnectAccount()
                ? ProfileDto.ProfileType.ECONNECT
                : ProfileDto.ProfileType.BASIC;
    }
}
