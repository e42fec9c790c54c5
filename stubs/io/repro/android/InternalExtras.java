// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android;

/**
 * Values the SDK adds to the upload context as "extras". This app only hands over its FCM token
 * (Repro.setPushRegistrationID); the WeChat and LINE values are never set by it.
 */
public final class InternalExtras {
    public static final String KEY_FCM_TOKEN = "fcm_token";
    public static final String KEY_WX_OPEN_ID = "wx_open_id";
    public static final String KEY_WX_UNION_ID = "wx_union_id";
    public static final String KEY_LINE_ACCOUNT_COUNTRY_ISO_CODE = "line_account_country_iso_code";

    private static volatile String fcmToken;
    private static volatile String wxOpenId;
    private static volatile String wxUnionId;
    private static volatile String lineAccountCountryIsoCode;

    private InternalExtras() {
    }

    static void setFcmToken(String token) {
        fcmToken = token;
    }

    public static String getFcmToken() {
        return fcmToken;
    }

    public static String getWxOpenId() {
        return wxOpenId;
    }

    public static String getWxUnionId() {
        return wxUnionId;
    }

    public static String getLineAccountCountryIsoCode() {
        return lineAccountCountryIsoCode;
    }
}
