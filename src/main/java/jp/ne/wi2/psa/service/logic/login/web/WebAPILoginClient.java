/*
 * Runs Wi-Fi web authentication through HttpLib and turns its asynchronous callback into a
 * blocking boolean. login starts the connection, then polls endAuth every 200 ms for at most
 * wifi_webapi_timeout rounds and returns isAuthSuccess. HttpLib reports the outcome through
 * result, which records success, the message, timestamps and landing-page URLs by language in
 * lpUrl, and finally sets endAuth. The two boolean flags are the state shared between the calling
 * thread and the callback.
 */
package jp.ne.wi2.psa.service.logic.login.web;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.DateUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.drarerel.wifiauth.httplib.HttpLib;

public class WebAPILoginClient implements HttpLib.WifiAuthApiCallback {

    private static final String LOG_TAG = WebAPILoginClient.class.getSimpleName();

    private final Context context;
    private final String ssid;
    /**
     * Maps a language code to its landing-page URL. It becomes null when the server sends the
     * literal string "null", so readers must handle null.
     */
    public HashMap<String, String> lpUrl;

    private boolean isAuthSuccess = false;
    private boolean endAuth = false;

    private long startAuthTime = 0;

    public String message = "";

    private long errorTime = 0;

    public WebAPILoginClient(final Context context, final String ssid) {
        this.context = context;
        // SSIDを囲む引用符を取る
        this.ssid = WifiUtil.trimQuote(ssid);

        isAuthSuccess = false;
        endAuth = false;
        lpUrl = new HashMap<>();
    }

    public void logout() {
        new HttpLib(ResourceUtil.getString(R.string.wifi_webapi_appid), ResourceUtil.getString(R.string.wifi_webapi_secret), this, UUID.randomUUID(), context);
        return;
    }

    public boolean login() {
        HttpLib httpLib = new HttpLib(ResourceUtil.getString(R.string.wifi_webapi_appid), ResourceUtil.getString(R.string.wifi_webapi_secret), this, UUID.randomUUID(), context);
        try {
            Log.i(LOG_TAG, "*************************************** start connection ***************************************");
            httpLib.connect();

            // The timeout counts 200 ms sleeps, not milliseconds: a value of 50 allows about 10
            // seconds of waiting.
            long timeout = ResourceUtil.getInteger(R.integer.wifi_webapi_timeout);
            for (int i = 0; i < timeout; i++) {
                if (endAuth) {
                    Log.i(LOG_TAG, "*************************************** auth complete ***************************************");
                    break;
                }
                try {
                    Thread.sleep(200);
                    Log.i(LOG_TAG, "*************************************** wait time: " + i + " ***************************************");
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the method returns whatever outcome
                    // has been recorded so far.
                    break;
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "error", e);
        }
        // Returns false when no successful callback arrived before the loop ended, since
        // isAuthSuccess starts false.
        return isAuthSuccess;
    }

    @Override
    public void result(final boolean success, final String lp_urls, final String message) {
        if (success) {
            Log.i(LOG_TAG, "*************************************** WebAPI Auth success ***************************************");
            Log.i(LOG_TAG, "***** message: " + message);
            startAuthTime = DateUtil.getTime();
            isAuthSuccess = true;
            this.message = message;

            Log.i(LOG_TAG, "***** url: " + lp_urls);
            // The literal text "null" (not a Java null) means there are no landing pages. lpUrl is
            // then set to null, and endAuth is still set before the early return.
            if ("null".equals(lp_urls)) {
                lpUrl = null;
                endAuth = true;
                return;
            } else {
                // A Java null leaves lpUrl as it was, normally the empty map made in the
                // constructor.
                if (lp_urls != null) {
                    try {
                        JSONArray urlArray = new JSONArray(lp_urls);

                        for (int i = 0; i < urlArray.length(); i++) {
                            JSONObject urlObj = urlArray.getJSONObject(i);
                            String key = urlObj.getString("lang");
                            String url = urlObj.getString("url");

                            if (key == null) key = "";
                            Log.i(LOG_TAG, "***** lang: " + key);
                            Log.i(LOG_TAG, "***** url : " + url);

                            // A repeated language key overwrites the earlier URL.
                            lpUrl.put(key, url);
                        }
                    } catch (JSONException e) {
                        Log.i(LOG_TAG, "JSON parse Error");
                    }
                }
            }
        } else {
            isAuthSuccess = false;
            if (message != null) {
                Log.e(LOG_TAG, "error: " + message);
            } else {
                Log.e(LOG_TAG, "error: " + "no message");
            }
            this.message = message;
            // On failure only errorTime and the message change; lpUrl keeps its previous contents.
            errorTime = DateUtil.getTime();
        }
        // Set after the other fields, so the poll in login stops only once the outcome has been
        // recorded.
        endAuth = true;
        return;
    }

}
