/*
 * A singleton wrapper around the Repro analytics SDK. setUp initialises Repro and turns on push,
 * and the other calls go through Repro after that. Event tracking works two ways: track(IREvent)
 * forwards only names on an allow-list, and the SSID-specific methods choose an event constant and
 * send it through that same filter. The trackXxx diagnostic methods build a shared set of account
 * and device properties and send it through track(String, HashMap). The setUserProfile* methods
 * turn app values such as status codes, sizes and gender into Repro user-profile strings or ints.
 */
package jp.ne.wi2.psa.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import io.repro.android.Repro;

import java.util.HashMap;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.IREvent;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.consts.RUserProfile;

public class ReproHelper {

    /**
     * Created eagerly when the class loads, and shared() returns this one instance; the private
     * constructor keeps any other instance from being made.
     */
    private static final ReproHelper ourInstance = new ReproHelper();
    public static ReproHelper shared() { return ourInstance; }

    // 固定log
    private static final String KEY_LOG_USER_ID = "user_id";
    private static final String KEY_LOG_DEVICE_ID = "device_id";
    private static final String KEY_LOG_APP_VERSION = "app_version";
    private static final String KEY_LOG_OS_VERSION = "os_version";
    private static final String KEY_LOG_WIFI_SSID = "ssid";
    private static final String KEY_LOG_MODEL_NAME = "model_name";
    private static final String KEY_LOG_MANUFACTURER = "manufacturer";
    private static final String KEY_LOG_IGNORE_BATTERY_OPTIMIZATIONS = "ignore_battery";
    private static final String KEY_LOG_OPTIMIZE_CONNECT = "optimize_connect";
    private static final String KEY_LOG_OPTIMIZE_5G = "optimize_5g";
    private static final String KEY_LOG_START_ID = "start_id";

    // ログイベント
    private static final String EVENT_IGNORE_BATTERY_OPTIMIZATIONS_OK = "action_ignore_battery_ok";
    private static final String EVENT_IGNORE_BATTERY_OPTIMIZATIONS_NG = "action_ignore_battery_ng";
    private static final String EVENT_SCREEN_CAPTIVE_PORTAL = "screen_captive_portal";
    private static final String EVENT_SERVICE_START = "service_start";
    private static final String EVENT_SERVICE_RESTART = "service_restart";
    private static final String EVENT_ACTION_BATTERY_SETTING = "action_battery_setting";


    private ReproHelper() {
    }

    /**
     * Reads the token from string resources through ResourceUtil, which uses the application
     * context, then enables Repro push notifications.
     */
    public void setUp(Application application) {
        Repro.setup(application, ResourceUtil.getString(R.string.repro_token));
        Repro.enablePushNotification();
    }

    /**
     * True only when the push extras contain both keys; a null bundle throws on containsKey.
     */
    public boolean isStandardPushWithUrl(Bundle extras) {
        return extras.containsKey("rpr_body") && extras.containsKey("rpr_url");
    }

    /**
     * Sends an event only if its name is on the list below and drops every other name without
     * notice; a null event returns early. Each sent event carries one property, "category", taken
     * from the event.
     */
    public void track(IREvent event) {
        if (event == null) {
            return;
        }
        // Switching on a String throws if getName() returns null, so a null name is not silently
        // ignored here.
        switch (event.getName()) {
            case "app_first_launch":
            case "app_launch":
            case "screen_home":
            case "toggle_wifi_openroaming_on":
            case "toggle_wifi_openroaming_off":
            case "toggle_optimize_disconnect_on":
            case "toggle_optimize_disconnect_off":
            case "toggle_optimize_connect_on":
            case "toggle_optimize_connect_off":
            case "toggle_optimize_5g_on":
            case "toggle_optimize_5g_off":
            case "screen_wifi_optimize":
            case "action_tab_menu":
            case "action_menu_contact":
            case "action_menu_wifi_area_option":
            case "action_menu_delete_user_info":
            case "screen_terms":
            case "action_terms_agree":
            case "action_terms_disagree":
            case "action_tutorial_new_registration":
            case "action_tutorial_login":
            case "action_consent_for_vpn_ok":
            case "action_consent_for_vpn_ng":
            case "screen_tutorial":
            case "screen_registration":
            case "action_registration_email":
            case "action_registration_line":
            case "action_registration_yahoo":
            case "action_registration_google":
            case "action_registration_facebook":
            case "action_registration_twitter":
            case "action_registration_back_button":
            case "screen_registration_attribute_pass":
            case "action_registration_attribute_pass":
            case "action_err_registration_attribute_pass":
            case "screen_registration_after_sendmail":
            case "action_registration_not_sendmail_and_return_prescreen":
            case "screen_registration_confirm_before_sendmail":
            case "action_registration_sendmail_after_confirm":
            case "action_registration_close_after_sendmail":
            case "action_err_registration_mailurl_not_latest":
            case "action_err_registration_mailurl_expired":
            case "action_err_registration_mailurl_others":
            case "action_login_econnect":
            case "action_login_google":
            case "action_login_osaka":
            case "action_login_yahoo":
            case "action_login_twitter":
            case "action_login_facebook":
            case "action_login_line":
            case "action_login_email":
            case "action_login_auId":
            case "action_login_back_button":
            case "screen_login_partner":
            case "screen_login":
            case "screen_login_sns":
            case "screen_login_gakunin":
            case "action_register_paid_service_purchase_googleplay_with_signup":
            case "action_register_paid_service_purchase_creditcard_with_signup":
            case "screen_registration_complete_before_purchase":
            case "action_contact_check_when_no_wifi_connection":
            case "action_ignore_battery_optimization_ok":
            case "action_ignore_battery_optimization_ng":
                // The anonymous map reads event inside its initializer; this compiles because the
                // parameter is never reassigned.
                Repro.track(event.getName(),
                            new HashMap<String, Object>() {{
                                put("category", event.getCategory());
                            }}
                );
                break;
        }
    }

    /**
     * Copies each entry of properties into a new map before passing it to Repro. A null properties
     * map throws at keySet().
     */
    public void track(String event, final HashMap<String, Object> properties) {
        Repro.track(event,
                    new HashMap<String, Object>() {{
                        for (final String key : properties.keySet()) {
                            put(key, properties.get(key));
                        }
                    }}
        );
    }

    /**
     * Matches the connected SSID exactly, with case, against known network names. Any other value,
     * including an empty string, falls to the "others" event, and null sends nothing.
     */
    public void trackWifiConnect(String ssid) {
        if (ssid == null) {
            return;
        }

        switch (ssid) {
            case "Wi2":
                // These constants pass through track(IREvent), so an event is sent only if its
                // name is on that method's allow-list.
                track(REvent.Main.WIFI_CONNECT_WI2_SUCCESS);
                break;
            case "Wi2premium":
                track(REvent.Main.WIFI_CONNECT_PREMIUM_SUCCESS);
                break;
            case "Wi2_club":
                track(REvent.Main.WIFI_CONNECT_WI2CLUB_SUCCESS);
                break;
            case "Wi2_free":
                track(REvent.Main.WIFI_CONNECT_WI2FREE_SUCCESS);
                break;
            case "Wi2premium_club":
                track(REvent.Main.WIFI_CONNECT_PREMIUMCLUB_SUCCESS);
                break;
            case "wifi_square":
                track(REvent.Main.WIFI_CONNECT_SQUARE_SUCCESS);
                break;
            default:
                track(REvent.Main.WIFI_CONNECT_OTHERS_SUCCESS);
                break;
        }
    }

    /**
     * Same mapping as trackWifiConnect but for WISPr login success, with one extra SSID case and
     * its own "others" fallback.
     */
    public void trackWifiWisprSuccess(String ssid) {
        if (ssid == null) {
            return;
        }

        switch (ssid) {
            case "Wi2":
                track(REvent.Main.WIFI_WISPR_WI2_SUCCESS);
                break;
            case "Wi2premium":
                track(REvent.Main.WIFI_WISPR_PREMIUM_SUCCESS);
                break;
            case "Wi2_club":
                track(REvent.Main.WIFI_WISPR_WI2CLUB_SUCCESS);
                break;
            case "Wi2_free":
                track(REvent.Main.WIFI_WISPR_WI2FREE_SUCCESS);
                break;
            case "Wi2premium_club":
                track(REvent.Main.WIFI_WISPR_PREMIUMCLUB_SUCCESS);
                break;
            case "wifi_square":
                track(REvent.Main.WIFI_WISPR_SQUARE_SUCCESS);
                break;
            case "0000Wi2":
                track(REvent.Main.WIFI_WISPR_0000WI2_SUCCESS);
                break;
            default:
                track(REvent.Main.WIFI_WISPR_OTHERS_SUCCESS);
                break;
        }
    }

    /**
     * Error counterpart of trackWifiWisprSuccess, with the same SSID cases and the same fallback.
     */
    public void trackWifiWisprError(String ssid) {
        if (ssid == null) {
            return;
        }

        switch (ssid) {
            case "Wi2":
                track(REvent.Main.WIFI_WISPR_WI2_ERROR);
                break;
            case "Wi2premium":
                track(REvent.Main.WIFI_WISPR_PREMIUM_ERROR);
                break;
            case "Wi2_club":
                track(REvent.Main.WIFI_WISPR_WI2CLUB_ERROR);
                break;
            case "Wi2_free":
                track(REvent.Main.WIFI_WISPR_WI2FREE_ERROR);
                break;
            case "Wi2premium_club":
                track(REvent.Main.WIFI_WISPR_PREMIUMCLUB_ERROR);
                break;
            case "wifi_square":
                track(REvent.Main.WIFI_WISPR_SQUARE_ERROR);
                break;
            case "0000Wi2":
                track(REvent.Main.WIFI_WISPR_0000WI2_ERROR);
                break;
            default:
                track(REvent.Main.WIFI_WISPR_OTHERS_ERROR);
                break;
        }
    }

    private void setUserProfileUserStatus(RUserProfile.UserStatus status) {
        setUserProfile(RUserProfile.Keys.USER_STATUS, status.getName());
    }

    private void setUserProfileDataSavingStatus(RUserProfile.DataSavingStatus status) {
        setUserProfile(RUserProfile.Keys.DATA_SAVING_STATUS, status.getName());
    }

    /**
     * An empty string returns without calling Repro. Null passes this check and is sent on to
     * Repro unchanged.
     */
    public void setUserProfile(RUserProfile.Keys key, String value) {
        if (value != null && value.isEmpty()) {
            return;
        }
        Repro.setStringUserProfile(key.getName(), value);
    }

    public void setUserProfile(RUserProfile.Keys key, int value) {
        Repro.setIntUserProfile(key.getName(), value);
    }

    /**
     * Maps the string codes "2", "3", "4" and "0" to status values. Any other code, such as "1",
     * leaves the profile untouched, and null throws from the String switch.
     */
    public void setUserProfileUserStatus(String userStatus) {
        switch (userStatus) {
            case "2":
                setUserProfileUserStatus(RUserProfile.UserStatus.FREE_TRIAL);
                break;
            case "3":
                setUserProfileUserStatus(RUserProfile.UserStatus.FREE_PLAN);
                break;
            case "4":
                setUserProfileUserStatus(RUserProfile.UserStatus.PAID_MEMBER);
                break;
            case "0":
                setUserProfileUserStatus(RUserProfile.UserStatus.NOT_MEMBER);
                break;
        }
    }

    /**
     * Joins the prefix with no space, so release "13" is stored as "Android13".
     */
    public void setUserProfileOSVersion() {
        setUserProfile(RUserProfile.Keys.OS_VERSION, "Android" + Build.VERSION.RELEASE);
    }

    /**
     * The version name is added straight after a fixed app-name label, with no separator.
     */
    public void setUserProfileAppVersion(Context context) {
        String name = PackageUtil.getVersionName(context);
        setUserProfile(RUserProfile.Keys.APP_VERSION, "ギガぞう" + name);
    }

    /**
     * Uses the thresholds 100, 500 and 1024 in the input unit, then divides by 1024 for the larger
     * buckets. For example, 700 gives OVER_500MB, 3584 gives 3.5 and OVER_3GB, and 10240 gives
     * exactly 10 and OVER_10GB. Negative values fall into LESS_THAN_100MB.
     */
    public void setUserProfileDataSavingStatus(double saveSize) {
        if (saveSize < 100) {
            setUserProfileDataSavingStatus(RUserProfile.DataSavingStatus.LESS_THAN_100MB);
        } else if (100 <= saveSize && saveSize < 500) {
            setUserProfileDataSavingStatus(RUserProfile.DataSavingStatus.OVER_100MB);
        } else if (500 <= saveSize && saveSize < 1024) {
            setUserProfileDataSavingStatus(RUserProfile.DataSavingStatus.OVER_500MB);
        } else {
            double saveSizeGb = saveSize / 1024;
            if (1 <= saveSizeGb && saveSizeGb < 3) {
                setUserProfileDataSavingStatus(RUserProfile.DataSavingStatus.OVER_1GB);
            } else if (3 <= saveSizeGb && saveSizeGb < 5) {
                setUserProfileDataSavingStatus(RUserProfile.DataSavingStatus.OVER_3GB);
            } else if (5 <= saveSizeGb && saveSizeGb < 10) {
                setUserProfileDataSavingStatus(RUserProfile.DataSavingStatus.OVER_5GB);
            } else {
                setUserProfileDataSavingStatus(RUserProfile.DataSavingStatus.OVER_10GB);
            }
        }
    }

    /**
     * Only the exact lowercase values "male" and "female" are stored, as "Male" or "Female". Any
     * other value, including "Male", changes nothing.
     */
    public void setUserProfileGender(String gender) {
        if (gender == null) {
            return;
        }
        if (gender.equals("male")) {
            setUserProfile(RUserProfile.Keys.GENDER, "Male");
        } else if (gender.equals("female")) {
            setUserProfile(RUserProfile.Keys.GENDER, "Female");
        }
    }

    /**
     * Goes through setUserProfile, so an empty device id is skipped.
     */
    public void setUserProfileDeviceId(String deviceId) {
        setUserProfile(RUserProfile.Keys.DEVICE_ID, deviceId);
    }

    /**
     * Writes an empty string to each of the nine option keys. It calls Repro directly because
     * setUserProfile would drop empty values.
     */
    public void setUserProfileOptions() {
        Repro.setStringUserProfile(RUserProfile.Keys.OPTION_1.getName(), "");
        Repro.setStringUserProfile(RUserProfile.Keys.OPTION_2.getName(), "");
        Repro.setStringUserProfile(RUserProfile.Keys.OPTION_3.getName(), "");
        Repro.setStringUserProfile(RUserProfile.Keys.OPTION_4.getName(), "");
        Repro.setStringUserProfile(RUserProfile.Keys.OPTION_5.getName(), "");
        Repro.setStringUserProfile(RUserProfile.Keys.OPTION_6.getName(), "");
        Repro.setStringUserProfile(RUserProfile.Keys.OPTION_7.getName(), "");
        Repro.setStringUserProfile(RUserProfile.Keys.OPTION_8.getName(), "");
        Repro.setStringUserProfile(RUserProfile.Keys.OPTION_9.getName(), "");
    }

    /**
     * result is an Activity result code: RESULT_OK sends the OK event and RESULT_CANCELED sends
     * the NG event. The first seven properties are the same base set that the other diagnostic
     * methods build.
     */
    public void trackIgnoreBatteryOptimizations(Context context, int result) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put(KEY_LOG_USER_ID, MyStatus.getInstance().getAccountUserId());
        properties.put(KEY_LOG_DEVICE_ID, AccountUtil.getDeviceId());
        properties.put(KEY_LOG_APP_VERSION, PackageUtil.getVersionName(context));
        properties.put(KEY_LOG_OS_VERSION, Build.VERSION.RELEASE);
        properties.put(KEY_LOG_MODEL_NAME, Build.MODEL);
        properties.put(KEY_LOG_MANUFACTURER, Build.MANUFACTURER);
        // The flag is stored as the string "true" or "false", not as a Boolean object.
        properties.put(KEY_LOG_IGNORE_BATTERY_OPTIMIZATIONS,
                       String.valueOf(DeviceUtil.isIgnoringBatteryOptimizations(context)));

        switch (result) {
            case Activity.RESULT_OK:
                track(EVENT_IGNORE_BATTERY_OPTIMIZATIONS_OK, properties);
                break;
            case Activity.RESULT_CANCELED:
                track(EVENT_IGNORE_BATTERY_OPTIMIZATIONS_NG, properties);
                break;
            default:
                track(null, properties);
                break;
        }
    }

    /**
     * Adds the SSID to the base properties. HashMap accepts null values, so a null ssid is stored
     * as null.
     */
    public void trackScreenCaptivePortal(Context context, String ssid) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put(KEY_LOG_USER_ID, MyStatus.getInstance().getAccountUserId());
        properties.put(KEY_LOG_DEVICE_ID, AccountUtil.getDeviceId());
        properties.put(KEY_LOG_APP_VERSION, PackageUtil.getVersionName(context));
        properties.put(KEY_LOG_OS_VERSION, Build.VERSION.RELEASE);
        properties.put(KEY_LOG_MODEL_NAME, Build.MODEL);
        properties.put(KEY_LOG_MANUFACTURER, Build.MANUFACTURER);
        properties.put(KEY_LOG_IGNORE_BATTERY_OPTIMIZATIONS,
                       String.valueOf(DeviceUtil.isIgnoringBatteryOptimizations(context)));
        properties.put(KEY_LOG_WIFI_SSID, ssid);

        track(EVENT_SCREEN_CAPTIVE_PORTAL, properties);
    }

    /**
     * Adds both optimisation settings as "true"/"false" strings, and adds startId as a boxed
     * Integer rather than a string.
     */
    public void trackServiceStart(Context context, int startId) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put(KEY_LOG_USER_ID, MyStatus.getInstance().getAccountUserId());
        properties.put(KEY_LOG_DEVICE_ID, AccountUtil.getDeviceId());
        properties.put(KEY_LOG_APP_VERSION, PackageUtil.getVersionName(context));
        properties.put(KEY_LOG_OS_VERSION, Build.VERSION.RELEASE);
        properties.put(KEY_LOG_MODEL_NAME, Build.MODEL);
        properties.put(KEY_LOG_MANUFACTURER, Build.MANUFACTURER);
        properties.put(KEY_LOG_IGNORE_BATTERY_OPTIMIZATIONS,
                       String.valueOf(DeviceUtil.isIgnoringBatteryOptimizations(context)));
        properties.put(KEY_LOG_OPTIMIZE_CONNECT,
                       String.valueOf(FringeSettings.checkWeakNetworkConnect()));
        properties.put(KEY_LOG_OPTIMIZE_5G,
                       String.valueOf(FringeSettings.isPrioritize5G()));
        properties.put(KEY_LOG_START_ID, startId);

        // Only a startId above 1 counts as a restart, so 1, 0 or any negative value is reported as
        // a service start.
        track((startId > 1 ? EVENT_SERVICE_RESTART : EVENT_SERVICE_START), properties);
    }

    /**
     * Sends only the base property set, with no extra fields.
     */
    public void trackActionBatterySetting(Context context) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put(KEY_LOG_USER_ID, MyStatus.getInstance().getAccountUserId());
        properties.put(KEY_LOG_DEVICE_ID, AccountUtil.getDeviceId());
        properties.put(KEY_LOG_APP_VERSION, PackageUtil.getVersionName(context));
        properties.put(KEY_LOG_OS_VERSION, Build.VERSION.RELEASE);
        properties.put(KEY_LOG_MODEL_NAME, Build.MODEL);
        properties.put(KEY_LOG_MANUFACTURER, Build.MANUFACTURER);
        properties.put(KEY_LOG_IGNORE_BATTERY_OPTIMIZATIONS,
                       String.valueOf(DeviceUtil.isIgnoringBatteryOptimizations(context)));

        track(EVENT_ACTION_BATTERY_SETTING, properties);
    }
}
