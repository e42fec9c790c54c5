/*
 * Performs a WISPr hotspot login with credentials from the default shared preferences. login reads
 * the username and password and, only when both are non-blank, calls wisprLogin. wisprLogin gives
 * FixedAndroidWISPrAuthClientFactory a parameter map holding the context, user agent, a
 * comma-joined SSID list and two timeouts, gets an AuthClient for the current SSID and returns the
 * map produced by its login. A per-instance flag makes an overlapping call return result=false at
 * once.
 */
package jp.ne.wi2.psa.service.logic.login.wi2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.client.base.AuthClient;
import jp.ne.wi2.i2.auth.wispr.client.FixedAndroidWISPrAuthClientFactory;
import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.PackageUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;

public class WISPrLoginClient {
    private static final String LOG_TAG = WISPrLoginClient.class.getSimpleName();

    private final Context context;
    private final String ssid;
    /**
     * Set just before the factory is built and cleared after the authentication attempt, caught
     * exception included.
     */
    private boolean nowWisprLogin = false; // ログイン中フラグ

    public WISPrLoginClient(final Context context, final String ssid) {
        this.context = context;
        this.ssid = WifiUtil.trimQuote(ssid);
    }

    public HashMap<String, Object> login(final int cmd) {
        // ユーザ認証情報の取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        String user = pref.getString("WIFI_USERNAME", "");
        String pw = pref.getString("WIFI_PASSWORD", "");
        Log.d(LOG_TAG, "execWisprLogin proc : " + user);

        HashMap<String, Object> retMap = new HashMap<String, Object>();

        // With a blank user or password the returned map is empty, with no "result" key at all.
        if (StringUtil.isNotBlank(user) && StringUtil.isNotBlank(pw)) {
            // WISPr接続へ
            retMap = wisprLogin(user, pw, cmd);

        } else {
            Log.d(LOG_TAG, " Wispr中断, User/PW");
        }

        return retMap;
    }

    private HashMap<String, Object> wisprLogin(String user, String pw, int cmd) {

        HashMap<String, Object> retMap = new HashMap<String, Object>();

        // 接続中なら再接続しない
        if (nowWisprLogin) {
            retMap.put("result", false);
            return retMap;
        }
        nowWisprLogin = true;

        // 対象とするSSIDリスト
        StringBuilder ssidList = new StringBuilder();
        // The result is a single comma-separated string of seven SSIDs, with no spaces, handed to
        // the factory as "ssidList".
        ssidList.append("Wi2" + "," + //
                "Wi2_free" + "," + //
                "wifi_square" + "," + //
                "Wi2premium" + "," + //
                "0000Wi2" + "," + //
                "Wi2_club" + "," + //
                "Wi2premium_club");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("android.content.Context", context);
        params.put("userAgent", PackageUtil.getWi2APUserAgent());
        params.put("ssidList", ssidList.toString());
        // Both timeouts are stored as Integer 5000 under the keys the factory reads.
        params.put("connectionTimeout", 5000);
        params.put("socketTimeout", 5000);

        // WISPr認証クライアントを作成
        AuthClient authClient = new FixedAndroidWISPrAuthClientFactory(params, ResourceUtil.getString(R.string.check_reachable_domain)).getAuthClient(ssid, LoginParameter.class);
        LoginParameter loginParameter = new LoginParameter(user, pw);

        try {
            retMap = authClient.login(loginParameter);
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage(), e);
            retMap.put("message", e.getMessage());
        }

        nowWisprLogin = false;
        return retMap;
    }
}
