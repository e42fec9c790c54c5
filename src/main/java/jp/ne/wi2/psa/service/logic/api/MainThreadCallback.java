/*
 * Base OkHttp callback that parses any response body into an org.json JSONObject and adds the HTTP
 * status as response_code and the Date header as response_time. It passes the result to onSuccess
 * on the main thread, unless the boolean constructor set false. Transport and parse errors go to
 * onFail on the main thread. On a first 401 it requests and saves a new token through
 * ApiAccessorImpl. On "201" it replays the request recorded by the three-argument constructor or a
 * set...RequestParam method, reusing this callback; isRetried lets the replay's answer through
 * without another reissue.
 */
package jp.ne.wi2.psa.service.logic.api;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.service.facade.dto.regist.AccessTokenDto;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.AccessTokenVo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class MainThreadCallback implements Callback {
    private static final String TAG = "MainThreadCallback";
    private String baseUrl = null;
    private RequestBody requestBody = null;
    /**
     * Replay data for reCallRequest: 1 GET, 2 POST, 3 PUT, 4 PATCH, 5 file GET; -1 and any other
     * value replay nothing.
     */
    private int method = -1;
    /**
     * When false, onSuccess runs on the OkHttp thread, while onFail still goes to the main thread.
     */
    private boolean isSuccessUiThreadFlg = true;  // UIThread指定否
    /** True while the resend that follows a token reissue is in flight. */
    private volatile boolean isRetried = false;

    public abstract void onSuccess(JSONObject json);
    public abstract void onFail(Exception exception);

    /**
     * Leaves method at -1 and the UI-thread flag true; a set...RequestParam call supplies the
     * request to replay.
     */
    public MainThreadCallback() {
    }

    /**
     *
     * @param flg true：UIスレッド指定
     */
    public MainThreadCallback(boolean flg) {
        isSuccessUiThreadFlg = flg;   // UIThread指定否
    }

    /**
     * コンストラクタ
     * @param requestBody リクエストボディ
     * @param baseUrl
     * @param method GET:1     Post:2     Put:3
     */
    public MainThreadCallback(RequestBody requestBody, String baseUrl, int method) {
        this.requestBody = requestBody;
        this.baseUrl = baseUrl;
        this.method = method;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFailure(final Call call, final IOException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                e.printStackTrace();
                onFail(e);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        // Taken before the body is read; with no Date header it is null, the parse below throws,
        // and response_time is simply left out.
        String responseTime = response.header("date");
        final int responseCode = response.code();
        // Reads and clears the flag together: the answer to a replay sees true once, and the next
        // request through this callback starts from false again.
        final boolean retried = isRetried;
        isRetried = false;
        try {
            // Gson reads the raw body as a tree first; an empty body gives null and lands in the
            // bare response_code branch, and malformed JSON throws into the catch below, reaching
            // onFail.
            JsonElement element = new Gson().fromJson(response.body().string(), JsonElement.class);
            JSONObject json;

            if(element != null && element.isJsonObject()){
                JsonObject bean = element.getAsJsonObject();
                if (bean != null) {
                    Log.d(TAG + "_responseCode", String.valueOf(responseCode));
                    json = new JSONObject(bean.toString()).put("response_code", responseCode);
                } else {
                    json = new JSONObject().put("response_code", responseCode);
                }
            } else if (element != null && element.isJsonArray()) {
                // A top-level array is wrapped under the key list: body [1,2] with status 200
                // gives a JSON object with list [1,2] and response_code 200.
                JsonArray list = element.getAsJsonArray();
                if (list != null) {
                    Log.d(TAG + "_responseCode", String.valueOf(responseCode));
                    JsonObject bean = new JsonObject();
                    bean.add("list",  list);
                    json = new JSONObject(bean.toString()).put("response_code", responseCode);
                } else {
                    json = new JSONObject().put("response_code", responseCode);
                }
            } else {
                json = new JSONObject().put("response_code", responseCode);
            }

            String dateTime = "";
            try {
                // Locale.US keeps English day and month names parseable on devices set to other
                // languages.
                SimpleDateFormat parser = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss zzz", Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("GMT"));
                parser.setCalendar(new GregorianCalendar());
                Date date1 = parser.parse(responseTime);
                // Only the parser is set to GMT, so the output uses the device's default time zone
                // in yyyy/MM/dd HH:mm:ss form.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                dateTime = formatter.format(date1);
            } catch (Exception e) {
                Log.w(TAG, "response time parse error", e);
            }
            if (StringUtil.isNotBlank(dateTime)) {
                json = json.put("response_time", dateTime);
            }

            // Only the first 401 triggers a reissue; with retried true it falls through to
            // onSuccess like any other status, which stops an endless reissue loop.
            if (responseCode == 401 && !retried) {
    //    If you receive a 401 error, reissue the access token
                final ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
                AccessTokenDto tokenDto = new AccessTokenDto();
                tokenDto.setPrefAccessTokenParam();
                // Inside the anonymous helper, this means the helper, so the waiting callback is
                // captured here.
                final MainThreadCallback callback = this;
                accessor.callCreateAccessTokenApi(tokenDto, new MainThreadCallback(requestBody, baseUrl, method) {
                    @Override
                    public void onFail(Exception exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail(exception);
                            }
                        });
                    }
                    @Override
                    public void onSuccess(JSONObject json) {
                        AccessTokenVo vo = new AccessTokenVo(json);
                        /**DEVICE_ID取得*/
                        String deviceId = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).getString("DEVICE_ID", "");
                        // Saved before the 201 check, so token data is stored whatever code came
                        // back.
                        vo.saveTokenData(deviceId);
                        if ("201".equals(vo.getResponse_code())) {
                            // Resends the original request once with this callback; another 401
                            // on that resend is passed to onSuccess without a further reissue.
                            callback.isRetried = true;
                            reCallRequest(callback);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFail(new Exception("AccessToken\u518d\u767a\u884c\u5931\u6557"));
                                }
                            });
                        }
                    }
                });
            } else {
                Log.d(TAG, String.valueOf(responseCode));
                if (isSuccessUiThreadFlg) {
                    final JSONObject successJson = json;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(successJson);
                        }
                    });
                } else {
                    // Runs inline on the OkHttp worker thread, so an onSuccess in this mode must
                    // not touch views, and its exceptions are caught below and sent to onFail.
                    onSuccess(json);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFail(e);
                }
            });
        } finally {
            // Closes the response on every path, including the reissue branch.
            response.close();
        }
    }

    /**
     * Each setter records what reCallRequest rebuilds; call one before enqueueing this callback so
     * a 401 can be replayed. A GET leaves any earlier requestBody in place.
     */
    public void setGetRequestParam(String url) {
        this.baseUrl = url;
        this.method = 1;
    }

    public void setPostRequestParam(RequestBody requestBody, String url) {
        this.requestBody = requestBody;
        this.baseUrl = url;
        this.method = 2;
    }

    public void setPutRequestParam(RequestBody requestBody, String url) {
        this.requestBody = requestBody;
        this.baseUrl = url;
        this.method = 3;
    }

    public void setPatchRequestParam(RequestBody requestBody, String url) {
        this.requestBody = requestBody;
        this.baseUrl = url;
        this.method = 4;
    }

    public void reCallRequest() {
        reCallRequest(this);
    }

    /**
     * Builds a new Request and Call through ApiAccessorImpl each time, since an OkHttp Call can be
     * executed only once.
     */
    public void reCallRequest(MainThreadCallback callback) {
        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
        switch (method) {
            case 1:
                accessor.getOkHttpClient().newCall(
                        accessor.createGetRequest(baseUrl)).enqueue(callback);
                break;
            case 2:
                accessor.getOkHttpClient().newCall(
                        accessor.createPostRequest(requestBody, baseUrl)).enqueue(callback);
                break;
            case 3:
                accessor.getOkHttpClient().newCall(
                        accessor.createPutRequest(requestBody, baseUrl)).enqueue(callback);
                break;
            case 4:
                accessor.getOkHttpClient().newCall(
                        accessor.createPatchRequest(requestBody, baseUrl)).enqueue(callback);
                break;
            case 5:
                accessor.getOkHttpClient().newCall(
                        accessor.createGetFileRequest(baseUrl)).enqueue(callback);
                break;
            default:
                break;
        }
    }

    private void runOnUiThread(Runnable runnable) {
        final Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(runnable);
    }
}
