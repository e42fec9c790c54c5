/*
 * Performs one blocking HTTP request with OkHttp, wraps the status and body in an HttpResponse and
 * logs the exchange through the injected logger. Callers set the URL and method, the JSON body for
 * POST or PUT, and an optional API key, then call execute. execute builds a fresh client on every
 * call and keeps it in a field. abort cancels the calls of that last client, so calling it from
 * another thread interrupts a blocked execute; it throws until execute has run once.
 */
package org.drarerel.wifiauth.httplib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * IN接続・OUT接続に共通のHTTP通信ライブラリクラスです。
 *
 */
class HttpConnector {
    /** HTTPタイムアウト時のステータスコード */
    private static final int HTTP_TIMEOUT_ERRORCODE = 408;

    /** logger. */
    private IApiLogInterFace logger;

    /** API送信用Key */
    private String apiKey = null;

    /**
     * コンストラクタ.
     *
     * @param logger ログファイルのアクセスクラス
     */
    public HttpConnector(IApiLogInterFace logger) {
        super();
        this.logger = logger;
    }

    /**
     * インスタンス変数 データ情報.
     */
    private String postData;

    /**
     * POST時にデータを受け取ります。
     *
     * @return String postData
     *         ポストデータ
     */
    private String getPostData() {
        return this.postData;
    }

    /**
     * POST時にデータを設定します。
     *
     * @param data データ
     */
    public void setPostData(String data) {
        this.postData = data;
    }

    /**
     * インスタンス変数 文字列 : url.
     */
    private String url;

    /**
     * 接続先認証機器URLの取得メソット.
     * 
     * @return -URL
     */
    private String getAuthUrl() {
        return this.url;
    }

    /**
     * 接続先認証機器URLの設定メソット.
     * 
     * @param param - 接続先認証機器のURL情報
     */
    public void setAuthUrl(String param) {
        this.url = param;
    }

    /**
     * インスタンス変数 文字列 : method.
     */
    private String method;

    /**
     * 接続先認証機器URLメソットの取得.
     * 
     * @return -method GET,POST,PUT
     */
    private String getMethod() {
        return this.method;
    }

    /**
     * 接続先認証機器URLメソット設定メソット.
     * 
     * @param param メソット
     */
    public void setMethod(String param) {
        this.method = param;
    }

    /**
     * APIキーの取得.
     * 
     * @return apiKey
     */
    private String getApiKey() {
        return apiKey;
    }

    /**
     * API送信時にAPIキーを設定します。
     * 
     * @param param APIキー
     */
    public void setApiKey(String param) {
        apiKey = param;
    }

    /**
     * HTTP通信 実行.
     * 
     * @param readTimeOut 接続・読み取りタイムアウト（ミリ秒）
     * @return - リスルトステータスコード 戻します
     */
    public HttpResponse execute(Long readTimeOut) {
        // タイムアウト時のHTTPレスポンスを作成
        HttpResponse response = new HttpResponse(HTTP_TIMEOUT_ERRORCODE, null);
        // httpResponse and buffer are declared outside the try so that finally can close them. The
        // 408 response built above is returned unchanged when an IOException ends the request,
        // such as a timeout, a failed connection or a cancel from abort. The client built next
        // uses readTimeOut, in milliseconds and not null, as both connect and read timeout.
        Response httpResponse = null;
        BufferedReader buffer = null;

        // OkClientの生成（接続・読み取りタイムアウトに外部から渡される値を設定）
        iOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(readTimeOut.longValue(), TimeUnit.MILLISECONDS)
                .readTimeout(readTimeOut.longValue(), TimeUnit.MILLISECONDS)
                .followRedirects(true).followSslRedirects(true).build();

        logger.info("RequestInformation >>>");
        // The method string must be set, since a null method throws a NullPointerException that is
        // not caught here. Matching is exact, and any other value, including GET, produces a GET
        // request with the x-api-key header only when a key is set. Every request uses
        // FORCE_NETWORK to bypass any response cache.
        try {
            Request request = null;
            // 接続先認証機器URLメソット判断
            if (this.getMethod().equals("POST")) {
                // 認証URL
                String url = getAuthUrl();

                // リクエストBody
                RequestBody body = RequestBody.create(JSON, getPostData());

                // POST sends the JSON body with explicit JSON Content-Type and Accept headers, and
                // logs them together with the body.
                request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK)
                        .post(body).addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json").build();
                logger.info("Accept:" + request.headers("Accept"));
                logger.info("Request-Content-Type:" + request.headers("Content-Type"));
                logger.info("RequestParams:" + getPostData());
            } else if (this.getMethod().equals("PUT")) {
                // 認証URL
                String url = getAuthUrl();

                // リクエストBody
                RequestBody body = RequestBody.create(JSON, getPostData());

                // PUT sends the body with the API key header but without the Accept header that
                // POST adds. A key must be set, because OkHttp rejects a null header value.
                request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK)
                        .put(body).addHeader("x-api-key", getApiKey()).build();
            } else if (getApiKey() != null) {
                // 認証URL
                String url = getAuthUrl();

                // APIキーがある場合(現状ではリクエストヘッダーがx-api-keyのみ)
                request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK)
                        .addHeader("x-api-key", getApiKey()).build();
            } else {
                // 認証URL
                String url = getAuthUrl();

                // 取得結果キャッシュを無効化する
                request = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK)
                        .build();
            }
            // HTTPのレスポンスCODE取得
            httpResponse = iOkHttpClient.newCall(request).execute();
            // The URL and method are logged only after the call returns, so a request that ends in
            // an exception leaves no URL in the log.
            logger.info("URL:" + request.url());
            logger.info("Method:" + request.method());

            // コネクションレスポンスコードの取得
            int connectReturn = httpResponse.code();
            logger.info("ResponseInformation <<<");
            logger.info("HTTPStatusCode:" + String.valueOf(connectReturn));
            logger.info("ResponseMessage:" + httpResponse.message());
            logger.info("Response-Content-Type:" + request.headers("Content-Type"));

            // リスルトコード判断
            if (connectReturn == HttpURLConnection.HTTP_OK) {

                // Only status 200 reads a body. Every other status, including other 2xx codes such
                // as 201 or 204, returns the code with a null body.
                InputStream inStream = null;
                // InputStreamの取得
                inStream = httpResponse.body().byteStream();

                // 入力効率を高めるためにBufferedReaderを利用
                buffer = new BufferedReader(new InputStreamReader(inStream));

                StringBuilder strBuilder = new StringBuilder();
                String line;

                // バッファーに格納している文字列を順次1行ずつ取得
                while ((line = buffer.readLine()) != null) {
                    // Lines are rejoined with \n and the whole is trimmed, so CRLF line ends
                    // become \n and leading or trailing whitespace is dropped; a body of "ok"
                    // followed by CRLF becomes "ok".
                    strBuilder.append(line).append("\n");
                }

                response = new HttpResponse(connectReturn, strBuilder.toString().trim());
                logger.info("Response-Body:" + strBuilder.toString().trim());

            } else {
                response = new HttpResponse(connectReturn, null);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 通信を切断する
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Closing the body releases the connection even when it was never read, as with
            // non-200 responses.
            if (httpResponse != null) {
                try {
                    // レスポンスボディを閉じる
                    httpResponse.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return response;
    }

    /**
     * UTF-8 JSON media type used for the POST and PUT bodies.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** okhttp */
    private OkHttpClient iOkHttpClient;

    /**
     * HTTP 通信を中断_切断させる.
     * 
     */
    public void abort() {
        // Throws until execute has built a client at least once. Queued calls are cancelled before
        // they start, and running ones are interrupted, which includes the synchronous call from
        // execute; execute then hits an IOException and returns its default 408 response.
        if (iOkHttpClient == null) {
            throw new IllegalStateException("not connection");
        }

        // Cancel the post if it hasn't started already.
        for (Call call : iOkHttpClient.dispatcher().queuedCalls()) {
            call.cancel();
        }
        // Cancel the post if it has already started.
        for (Call call : iOkHttpClient.dispatcher().runningCalls()) {
            call.cancel();
        }
    }
}
