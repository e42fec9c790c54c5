/*
 * Verifies a Yahoo ID token in the background and then fetches the user's profile with a stored
 * access token, starting a fresh authorization when the token is rejected. doInBackground reads
 * the access token and the nonce from the "yahoo" SharedPreferences file, which the authorization
 * step fills. It then checks the ID token against the client id, nonce and max age through the
 * YConnectImplicit singleton, and requests UserInfo. On an "invalid_token" API error it generates
 * and saves a new state and nonce, re-initialises the singleton and starts authorization from the
 * held Activity. It returns 1L whenever it completes, so the result does not tell success from
 * failure.
 */
package jp.ne.wi2.psa.background.task.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

import jp.co.weltalin.yconnect.YConnectImplicit;
import jp.co.weltalin.yconnect.core.api.ApiClientException;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;

public class YahooAsyncRequest extends AsyncTask<String, Integer, Long> {

    private Activity activity;

    private String clientId;

    /**
     * ID トークンを指定します。
     */
    private String idTokenString;

    private String bail;

    /**
     * ID トークンの認証時間の許容範囲を秒で指定します。
     */
    private String maxAge;

    private static final String TAG = "YahooAsyncRequest";
    private Handler handler;

    /**
     * Reads the client id, bail and max-age strings from resources once, at construction. The
     * no-argument Handler binds to the constructing thread's Looper, so this must be built on a
     * thread that has one, such as the UI thread.
     */
    public YahooAsyncRequest(Activity activity, String idTokenString) {
        this.activity = activity;
        clientId = ResourceUtil.getString(R.string.yahoo_client_id);
        this.idTokenString = idTokenString;
        bail = ResourceUtil.getString(R.string.yahoo_bail);
        maxAge = ResourceUtil.getString(R.string.yahoo_max_age);
        handler = new Handler();
    }
    @Override
    protected Long doInBackground(String... strings) {


        SharedPreferences sharedPreferences = activity.getSharedPreferences("yahoo", Context.MODE_PRIVATE);
        YConnectImplicit mYc;
        mYc = YConnectImplicit.getInstance();


        try {
            // Both preference reads default to null when no value was stored, and those nulls are
            // passed straight into the verify and UserInfo calls.
            String accessToken = sharedPreferences.getString("access_token", null);

            // ID トークンの検証を行います。
            Log.i(TAG, "Verify ID Token.");

            // 直前で /authorize API を実施した際に保存した nonce を読み込みます。
            String nonce = sharedPreferences.getString("nonce", null);

            // 保存した nonce 、 client_id などを用いて ID トークンを検証します。
            mYc.verifyIdToken(idTokenString,
                    clientId,
                    nonce,
                    accessToken,
                    maxAge);

            // 検証済みの ID トークンの内容を取得します。
            mYc.getIdTokenObject();

            Log.i(TAG, "Request UserInfo.");

            // access_token を使用して UserInfo API を実行します。
            mYc.requestUserInfo(accessToken);
            // requestUserInfo の結果を取得します。
            mYc.getUserInfoObject();

        } catch (ApiClientException e) {
            // Only the "invalid_token" error triggers re-authorization; any other API error just
            // falls through to the log line below, which also runs after re-authorization has been
            // started.
            if( "invalid_token".equals(e.getError()) ) {
                Log.i(TAG, "Refresh Access Token.");

                // トークンが無効なため、 /authorization API を再度実行します。
                // 呼び出しに使用する state と nonce をここで生成して SharedPreferences に保存します。
                String state = UUID.randomUUID().toString();
                // The new nonce overwrites the stored one, so the next verification reads this
                // value at the nonce lookup above and must match the token issued by this
                // authorization.
                String nonce = UUID.randomUUID().toString();
                String[] prompt = {""};
                String[] scope = {"openid", "profile", "email", "address"};

                Log.d(TAG, "state:" + state);
                Log.d(TAG, "nonce:" + nonce);

                // 生成した state と nonce を保存します。
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("state", state);
                edit.putString("nonce", nonce);
                // commit writes synchronously, so state and nonce are persisted before
                // requestAuthorization hands control to the login flow.
                edit.commit();


                // Re-reads the resource strings instead of using the cached fields, passing
                // display "touch", an empty prompt and the four scopes; the state and nonce are
                // the ones just saved.
                mYc.init(ResourceUtil.getString(R.string.yahoo_client_id),
                        ResourceUtil.getString(R.string.yahoo_uri_scheme),
                        state,
                        "touch",
                        prompt,
                        scope,
                        nonce,
                        ResourceUtil.getString(R.string.yahoo_bail),
                        ResourceUtil.getString(R.string.yahoo_max_age));

                mYc.requestAuthorization(activity);
            }
            Log.e(TAG, "error="+e.getError()+", error_description="+e.getErrorDescription());
        }
        catch (Exception e) {
            Log.e(TAG, "error="+e.getMessage());
            e.printStackTrace();
        }
        // Returned on every path, including the caught-exception ones, so callers cannot read
        // success from it.
        return 1L;
    }
}
