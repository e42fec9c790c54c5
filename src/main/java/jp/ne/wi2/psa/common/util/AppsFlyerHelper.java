/*
 * Sends app lifecycle events to the AppsFlyer SDK: first boot, each boot, registration and
 * unregistration. Each method builds a fresh map of event values and logs it under a fixed event
 * name through the SDK singleton. Every event except first boot also carries the stored user id.
 */
package jp.ne.wi2.psa.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import jp.ne.wi2.psa.PSAApp;

/**
 * AppsFlyerイベントヘルパ(共通)
 */
public class AppsFlyerHelper {

    /**
     * インストール後初回起動計測
     */
    public static void trackEventForFirstBoot(Context context) {
        // The value map stays empty, so no user id is attached to this event.
        Map<String, Object> eventValue = new HashMap<String, Object>();

        AppsFlyerLib.getInstance().logEvent(context,
                "af_firstboot", eventValue);
    }

    /**
     * 起動計測
     */
    public static void trackEventForBoot(Context context) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("user_id", getUserId());

        AppsFlyerLib.getInstance().logEvent(context,
                "af_boot", eventValue);
    }

    /**
     * 会員登録計測
     */
    public static void trackEventForRegistration(Context context, String status) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The caller's status string is passed through unchanged as the registration type.
        eventValue.put("regist_type", status);
        eventValue.put("user_id", getUserId());

        AppsFlyerLib.getInstance().logEvent(context,
                "af_complete_registration", eventValue);
    }


    /**
     * 退会計測
     */
    public static void trackEventForUnregister(Context context) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("user_id", getUserId());

        AppsFlyerLib.getInstance().logEvent(context,
                "af_complete_unregister", eventValue);
    }


    private static String getUserId() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());
        // Returns an empty string when no user id is stored, so events carry an empty user_id
        // rather than omitting it.
        return pref.getString("ACCOUNT_USER_ID", "");
    }

}
