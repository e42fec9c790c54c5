/*
 * Signs the device in to a captive network through a web API, away from the calling thread.
 * connect starts a thread that runs authenticate, which clears the log, takes one Result from
 * doAuthenticate and hands it to the callback if one was given. doAuthenticate probes the check
 * URL with GET and stops early on 204; otherwise it POSTs a JSON request signed by sign, and after
 * an OK reply it probes again to confirm access. Each failing step ends the run with success false
 * and a status or error text. ApiLog sends info lines to logcat and to an appended file, and debug
 * lines to logcat only.
 */
package org.drarerel.wifiauth.httplib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.ne.wi2.psa.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web API方式のWi-Fi認証ライブラリの入口クラスです。
 * <p>
 * 1. 疎通確認URL(IN接続)へアクセスし、204なら開放済みとして成功を通知します。<br>
 * 2. 捕捉されている場合、認証APIへアプリID・端末UUID・時刻とその署名(シークレットによる
 * HMAC-SHA256)をJSONでPOSTします。<br>
 * 3. 認証APIがOKを返したら、再度の疎通確認で開放されたことを確かめて成功を通知します。
 * <p>
 * 通信は別スレッドで行い、結果は{@link WifiAuthApiCallback#result}でそのスレッドから通知します。
 * アクセス先はリソース(wifi_webapi_check_url / wifi_webapi_auth_url)の設定値です。
 */
public class HttpLib {

    /**
     * 認証結果の通知先.
     */
    public interface WifiAuthApiCallback {
        /**
         * 認証結果.
         *
         * @param success 認証成功(開放済みを含む)
         * @param lp_urls ランディングページURLのJSON配列([{"lang":..,"url":..}])、APIがnullを返した場合"null"、無い場合null
         * @param message 成功時: 開放済みなら"204"、それ以外はAPIのメッセージ / 失敗時: エラー内容(HTTPステータスなど)
         */
        void result(boolean success, String lp_urls, String message);
    }

    /** 各通信の接続・読み取りタイムアウト(ミリ秒) */
    private static final long TIMEOUT_MILLIS = 5000L;

    /** 開放済みを示す疎通確認のステータス */
    private static final int HTTP_NO_CONTENT = 204;

    /** 正常応答 */
    private static final int HTTP_OK = 200;

    /** 認証APIの結果OK */
    private static final String RESULT_OK = "OK";

    /** 署名アルゴリズム */
    private static final String SIGNATURE_ALGORITHM = "HmacSHA256";

    private final String appId;
    private final String secret;
    /**
     * May be null; a run then only logs its result.
     */
    private final WifiAuthApiCallback callback;
    private final UUID uuid;
    private final Context context;
    private final IApiLogInterFace logger;

    /**
     * コンストラクタ.
     *
     * @param appId    アプリID
     * @param secret   シークレット(署名鍵、送信はしない)
     * @param callback 結果の通知先
     * @param uuid     この認証要求のUUID
     * @param context  コンテキスト
     */
    public HttpLib(String appId, String secret, WifiAuthApiCallback callback, UUID uuid, Context context) {
        this.appId = appId;
        this.secret = secret;
        this.callback = callback;
        this.uuid = uuid;
        this.context = context;
        // Each HttpLib builds its own ApiLog, so the synchronized log methods only order calls
        // made through this instance.
        this.logger = new ApiLog(context);
    }

    /**
     * 認証を開始します(非同期)。結果はコールバックで通知します。
     */
    public void connect() {
        // Every call starts a fresh thread that does a whole run, so two calls give two
        // independent runs, each reporting on its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                authenticate();
            }
        }, "HttpLib-connect").start();
    }

    /**
     * 認証処理を行い、結果を1度だけ通知します.
     */
    private void authenticate() {
        // ログは最新の接続分のみ保持する
        logger.deleteLog();
        // JSONException comes from building the request or parsing the API body. The
        // IllegalStateException from sign is a RuntimeException and lands in the second catch, so
        // these failures still reach the callback as success false.
        Result result;
        try {
            result = doAuthenticate();
        } catch (JSONException e) {
            result = new Result(false, null, "invalid response: " + e.getMessage());
        } catch (RuntimeException e) {
            result = new Result(false, null, e.getMessage());
        }
        // This is logged after deleteLog, so the kept log of a run ends with its result.
        logger.info("AuthResult:" + result.success + " message:" + result.message + " lp_urls:" + result.lpUrls);
        if (callback != null) {
            callback.result(result.success, result.lpUrls, result.message);
        }
    }

    /**
     * 認証処理本体.
     */
    private Result doAuthenticate() throws JSONException {
        String checkUrl = context.getString(R.string.wifi_webapi_check_url);
        String authUrl = context.getString(R.string.wifi_webapi_auth_url);

        // 1. 疎通確認
        HttpResponse check = get(checkUrl);
        // When access is already open the API is not called, lp_urls stays null and the message is
        // "204".
        if (check.getStatusCode() == HTTP_NO_CONTENT) {
            return new Result(true, null, String.valueOf(HTTP_NO_CONTENT));
        }

        // 2. 認証API
        long timestamp = System.currentTimeMillis() / 1000L;
        JSONObject request = new JSONObject();
        request.put("app_id", appId);
        request.put("uuid", uuid.toString());
        request.put("timestamp", timestamp);
        // The timestamp is in whole seconds (12345 ms gives 12). The signed text joins app id,
        // uuid and timestamp with colons, the same values sent in the fields beside it.
        request.put("signature", sign(appId + ":" + uuid + ":" + timestamp));

        HttpConnector connector = new HttpConnector(logger);
        connector.setMethod("POST");
        connector.setAuthUrl(authUrl);
        connector.setPostData(request.toString());
        HttpResponse auth = connector.execute(TIMEOUT_MILLIS);
        // A non-200 status or a missing body fails with the status as text, e.g. "500", and the
        // body is not parsed.
        if (auth.getStatusCode() != HTTP_OK || auth.getBodyData() == null) {
            return new Result(false, null, String.valueOf(auth.getStatusCode()));
        }
        JSONObject body = new JSONObject(auth.getBodyData());
        // optString gives "" when result is absent, so a body without it counts as not OK.
        String result = body.optString("result");
        if (!RESULT_OK.equals(result)) {
            // The message defaults to the result text: {"result":"NG","message":"expired"} gives
            // "expired", and {"result":"NG"} gives "NG".
            return new Result(false, null, body.optString("message", result));
        }

        // 3. 開放の確認
        HttpResponse after = get(checkUrl);
        // If the second probe is not 204, the run fails with that status even though the API said
        // OK, and lp_urls is dropped.
        if (after.getStatusCode() != HTTP_NO_CONTENT) {
            return new Result(false, null, String.valueOf(after.getStatusCode()));
        }
        // JSONのnullは"null"として渡る
        Object lpUrls = body.opt("lp_urls");
        // opt returns null for an absent key, so lpUrls is null then. JSONObject.NULL prints as
        // "null" and an array prints as its JSON text. Without a message, the success message is
        // "200".
        return new Result(true, lpUrls == null ? null : String.valueOf(lpUrls), body.optString("message", String.valueOf(HTTP_OK)));
    }

    /**
     * GETで接続します(APIキーなし).
     */
    private HttpResponse get(String url) {
        HttpConnector connector = new HttpConnector(logger);
        connector.setMethod("GET");
        connector.setAuthUrl(url);
        return connector.execute(TIMEOUT_MILLIS);
    }

    /**
     * シークレットで署名します(HMAC-SHA256の16進文字列).
     */
    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
            // The UTF-8 bytes of the secret form the HMAC key, and a new Mac per call keeps sign
            // free of shared state.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), SIGNATURE_ALGORITHM));
            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff",
                // and %02x pads 5 to "05". The 32-byte digest therefore becomes 64 lowercase hex
                // characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 認証結果.
     */
    private static class Result {
        /**
         * Carries one outcome from doAuthenticate to the callback; lpUrls, and message when taken
         * from an exception, may be null.
         */
        final boolean success;
        final String lpUrls;
        final String message;

        Result(boolean success, String lpUrls, String message) {
            this.success = success;
            this.lpUrls = lpUrls;
            this.message = message;
        }
    }

    /**
     * 接続ログ(IApiLogInterFace.LOG_FILE_NAME)への記録とlogcat表示.
     */
    private static class ApiLog implements IApiLogInterFace {
        /**
         * When null, getLogFile gives null: save then only writes to logcat, load returns an empty
         * list and deleteLog returns false.
         */
        private final Context context;

        ApiLog(Context context) {
            this.context = context;
        }

        @Override
        public void info(String message) {
            save(LOG_TAG, message, false);
        }

        @Override
        public void debug(String message) {
            save(LOG_TAG, message, true);
        }

        /**
         * debugType=trueは表示のみ、falseは表示してファイルにも保存します。
         */
        @Override
        public synchronized void save(String tag, String message, boolean debugType) {
            if (debugType) {
                android.util.Log.d(tag, String.valueOf(message));
                return;
            }
            android.util.Log.i(tag, String.valueOf(message));
            File file = getLogFile();
            if (file == null) {
                return;
            }
            // The formatter is built on each call because SimpleDateFormat is not safe to share
            // across threads. Each entry is one line: the time, the tag in brackets, then the
            // message.
            String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
            // The true argument opens the file in append mode, so entries build up until deleteLog
            // removes the file. A write error is logged and that entry is lost.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(time + " [" + tag + "] " + message + "\n");
            } catch (IOException e) {
                android.util.Log.w(tag, "log save error", e);
            }
        }

        @Override
        public synchronized ArrayList<String> load() {
            // Never returns null: a missing file gives an empty list, and a read error returns the
            // lines read so far.
            ArrayList<String> lines = new ArrayList<String>();
            File file = getLogFile();
            if (file == null || !file.exists()) {
                return lines;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                android.util.Log.w(LOG_TAG, "log load error", e);
            }
            return lines;
        }

        @Override
        public synchronized boolean deleteLog() {
            File file = getLogFile();
            return file != null && file.exists() && file.delete();
        }

        private File getLogFile() {
            if (context == null) {
                return null;
            }
            return new File(context.getFilesDir(), LOG_FILE_NAME);
        }
    }
}
