/*
 * Sends one HTTP request through HttpURLConnection and returns the status code with the raw
 * response bytes. The Builder collects the method, URL, two header maps, timeouts and a string or
 * byte body. The constructor copies those settings into the request. execute sends the string body
 * and executeBinary sends the byte body; each checks connectivity and thread interruption first,
 * opens a connection configured by openConnection, writes the body for non-GET methods and reads
 * the reply. When reading fails they try to recover the status and error body, and they return
 * null when the network is missing, the thread is interrupted or the connection drops.
 */
package io.repro.android.http.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import io.repro.android.AppContext;
import io.repro.android.DebugLog;
import io.repro.android.Logger;
import io.repro.android.http.response.HttpResponse2;
import io.repro.android.ssl.TlsSocketFactories;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPリクエストを表すクラスです。
 * 必ずHttpRequest2.Builderを用いて生成します。
 */
public class HttpRequest2 {
    private HttpMethod httpMethod;
    private String endpointUrl;

    /**
     * Applied after defaultHeaders, so an entry here replaces a default header of the same name,
     * because setRequestProperty overwrites an existing key.
     */
    private Map<String, String> headers;
    private Map<String, String> defaultHeaders;
    /**
     * Both timeouts are in milliseconds; null or a negative value leaves the connection's own
     * default in place.
     */
    private Integer connectTimeout;
    private Integer readTimeout;
    /**
     * The string body is only sent by execute and the byte body only by executeBinary.
     */
    public String body;
    public byte[] bodyBytes;

    /**
     * サポートするHttpMethodのリスト(enum)です。
     */
    public enum HttpMethod {
        /**
         * A GET never sends a body, even when one was set on the Builder.
         */
        GET, POST, PUT
    }

    /**
     * Only the fields that were set are copied from the builder; unset optional values stay null,
     * and null means "not applied" in openConnection.
     */
    private HttpRequest2(Builder builder) {
        this.httpMethod = builder.httpMethod;
        this.endpointUrl = builder.endpointUrl;

        if (builder.headers != null) this.headers = builder.headers;
        if (builder.defaultHeaders != null) this.defaultHeaders = builder.defaultHeaders;
        if (builder.connectTimeout != null) this.connectTimeout = builder.connectTimeout;
        if (builder.readTimeout != null) this.readTimeout = builder.readTimeout;

        this.body = builder.body;
        this.bodyBytes = builder.bodyBytes;
    }

    /**
     * レスポンスの作成
     * @return 作成したレスポンス
     */
    private HttpResponse2 newResponse(int responseCode, byte[] body) {
        return new HttpResponse2(responseCode, body);
    }

    /**
     * 例外を投げずに、Closeable, Connectionを閉じる
     * @param conn 閉じるconnection
     * @param is 閉じるinputStream
     * @param os 閉じるoutputStream
     */
    private void closeQuietly(HttpURLConnection conn, InputStream is, OutputStreamWriter os) {
        // Streams are closed before the connection is disconnected, and close failures are only
        // logged so a call from a finally block never hides the exception already in flight.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Logger.d("Failed to close InputStream.", e);
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                Logger.d("Failed to close OutputStreamWriter.", e);
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * input streamからbyte配列への読み込み
     * @param inputStream 読み込み元のinput stream
     * @return 読み込みに成功したbyte配列 / 読み込みが失敗した場合null
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        // A null stream, as getErrorStream can return when the server sent no error body, gives a
        // null body instead of an empty array.
        if (inputStream==null) return null;

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int size;
        // The interrupt flag is checked before the first read and after every chunk, so an
        // interrupted thread gets null rather than a partial body; a 20000-byte reply is read as
        // 8192, 8192 and 3616 bytes with a check after each.
        if (Thread.currentThread().isInterrupted()) return null;
        while((size = inputStream.read(buf, 0, buf.length))!=-1) {
            if (Thread.currentThread().isInterrupted()) return null;

            byteBuffer.write(buf,0, size);
        }
        byteBuffer.flush();
        byte[] body = byteBuffer.toByteArray();

        return body;
    }

    /**
     * HttpUrlConnectionを開きます。
     * @return 設定済みのHttpUrlConnection
     * @throws MalformedURLException
     * @throws ProtocolException
     */
    private HttpURLConnection openConnection() throws IOException {
        // A malformed endpoint throws MalformedURLException here, before conn exists, which the
        // callers rethrow.
        URL url = new URL(endpointUrl);

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod(httpMethod.name());

        // set headers
        if (defaultHeaders != null) {
            // Defaults are written first so the per-request headers that follow can override them.
            for (Map.Entry<String, String> entry: defaultHeaders.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        if (headers != null) {
            for(Map.Entry<String, String> entry: headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // set timeout
        if (connectTimeout != null && connectTimeout >= 0) {
            conn.setConnectTimeout(connectTimeout);
        }

        if (readTimeout != null && readTimeout >= 0) {
            conn.setReadTimeout(readTimeout);
        }

        // set SSL Socket factory
        if (conn instanceof HttpsURLConnection) {
            TlsSocketFactories f = TlsSocketFactories.getInstance();
            if (f != null) {
                ((HttpsURLConnection)conn).setSSLSocketFactory(f);
            } else {
                DebugLog.log("Failed to set own SSLSocketFactory");
            }
        }

        return conn;
    }

    /**
     * ネットワークに繋がっているかどうかのチェック
     * @return 繋がっているかどうかのboolean
     */
    @SuppressLint({"ObsoleteSdkInt", "NewApi"})
    private boolean hasNetwork() {
        boolean res = false;
        Context context = AppContext.getContext();
        // Without an application context connectivity cannot be checked, so the request is treated
        // as offline.
        if (context == null) {
            Logger.e("Request: failed to get context");
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Android M the active network must report both internet and validated capabilities,
        // and missing capabilities count as offline; older versions rely on the deprecated
        // NetworkInfo connected flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            res = networkCapabilities != null
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } else {
            @SuppressWarnings("deprecation")
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                res = true;
            }
        }

        return res;
    }

    /**
     * リクエストの実行
     * @return レスポンス
     */
    public HttpResponse2 execute() throws IOException {
        // Both early returns give null before any connection is opened, so callers cannot tell
        // them apart from a dropped connection.
        if (!hasNetwork()) {
            Logger.e("Request: no internet connection.");
            return null;
        }

        if (Thread.currentThread().isInterrupted()) {
            Logger.e("Request: requesting thread is interrupted.");
            return null;
        }

        InputStream is = null;
        OutputStreamWriter os = null;
        HttpURLConnection conn = null;
        try {
            conn = openConnection();

            // push data to output stream
            if (body != null && httpMethod != HttpMethod.GET) {
                conn.setDoOutput(true);
                os = new OutputStreamWriter(conn.getOutputStream());
                os.write(body);
                os.flush();
            }

            is = conn.getInputStream();
            HttpResponse2 response = newResponse(
                conn.getResponseCode(),
                readBytes(is)
            );

            return response;
        } catch (UnknownHostException | SocketException e) {
            Logger.d("Request: failed to request due to lost network connection.", e);
        } catch(IOException | IllegalStateException e) {
            // Null means openConnection itself failed, for example on a malformed URL, so there
            // is no status to recover and the exception is rethrown.
            if (conn == null) {
                Logger.d("Request: failed to get connection", e);
                throw e;
            }

            // The status is read again from the same connection; a network failure here also
            // yields null, while any other IOException is rethrown to the caller.
            InputStream errorStream = null;
            try {
                int responseCode = conn.getResponseCode();
                errorStream = conn.getErrorStream();
                return new HttpResponse2(responseCode, readBytes(errorStream));
            } catch (UnknownHostException | SocketException ee) {
                Logger.d("Request: failed to request due to lost network connection.", ee);
            } catch (IOException ee) {
                Logger.d("Request: failed to get response code", ee);
                throw ee;
            } finally {
                // Only the error stream is closed here; the connection itself is disconnected by
                // the outer finally.
                closeQuietly(null, errorStream, null);
            }
        } finally {
            closeQuietly(conn, is, os);
        }
        // Reached only after a logged connection loss or a recovery that also lost the connection.
        return null;
    }

    /**
     * byte配列のボディでリクエストを実行
     * @return レスポンス
     */
    public HttpResponse2 executeBinary() throws IOException {
        // Follows the same steps as execute, but writes bodyBytes unchanged through a
        // DataOutputStream instead of encoding a string.
        if (!hasNetwork()) {
            Logger.e("Request: no internet connection.");
            return null;
        }

        if (Thread.currentThread().isInterrupted()) {
            Logger.e("Request: requesting thread is interrupted.");
            return null;
        }

        InputStream is = null;
        DataOutputStream os = null;
        HttpURLConnection conn = null;
        try {
            conn = openConnection();

            // push data to output stream
            if (bodyBytes != null && httpMethod != HttpMethod.GET) {
                conn.setDoOutput(true);
                os = new DataOutputStream(conn.getOutputStream());
                os.write(bodyBytes, 0, bodyBytes.length);
                os.flush();
            }

            is = conn.getInputStream();
            HttpResponse2 response = newResponse(
                conn.getResponseCode(),
                readBytes(is)
            );

            return response;
        } catch (ClassCastException e) {
            Logger.d("Request: failed to cast an event chunk as byte[].", e);
        } catch (UnknownHostException | SocketException e) {
            Logger.d("Request: failed to request due to lost network connection.", e);
        } catch(IOException | IllegalStateException e) {
            if (conn == null) {
                Logger.d("Request: failed to get connection", e);
                throw e;
            }

            InputStream errorStream = null;
            try {
                int responseCode = conn.getResponseCode();
                errorStream = conn.getErrorStream();
                return new HttpResponse2(
                    responseCode,
                    readBytes(errorStream)
                );
            } catch (UnknownHostException | SocketException ee) {
                Logger.d("Request: failed to request due to lost network connection.", ee);
            } catch (IOException ee) {
                Logger.d("Request: failed to get response code", ee);
                throw ee;
            } finally {
                closeQuietly(null, errorStream, null);
            }
        } finally {
            // closeQuietly accepts only an OutputStreamWriter, so the DataOutputStream is closed
            // directly afterwards, and an IOException from that close propagates to the caller.
            closeQuietly(conn, is, null);
            if (os!=null) os.close();
        }
        return null;
    }

    @Override
    public String toString(){
        // Locale.US keeps the formatting independent of the device locale; headers and body are
        // left out of the text.
        return String.format(Locale.US, "HTTP Method: '%s', URL: '%s'", httpMethod.name(), endpointUrl);
    }

    public static class Builder {
        private HttpMethod httpMethod;
        private String endpointUrl;

        private Map<String, String> headers = null;
        private Map<String, String> defaultHeaders = null;
        private Integer connectTimeout;
        private Integer readTimeout;
        private String body = null;
        private byte[] bodyBytes = null;

        /**
         * Method and URL are the only required values, and null for either throws
         * IllegalArgumentException at construction time rather than at build or execute.
         */
        public Builder(HttpMethod httpMethod, String endpointUrl) {
            if (httpMethod == null) {
                throw new IllegalArgumentException("Request: must set Http Method");
            }
            this.httpMethod = httpMethod;

            if (endpointUrl == null) {
                throw new IllegalArgumentException("Request: must set endpointURL");
            }
            this.endpointUrl = endpointUrl;
        }

        /**
         * These headers win over setDefaultHeaders entries with the same key, because
         * openConnection applies them second.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setDefaultHeaders(Map<String, String> defaultHeaders) {
            this.defaultHeaders = defaultHeaders;
            return this;
        }

        /**
         * Null or a negative value keeps the connection's default timeout; zero disables the
         * timeout.
         */
        public Builder setConnectTimeout(Integer connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(Integer readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Both bodies may be set, and the chosen execute method decides which one is sent.
         */
        public Builder setBody(String body) {
            this.body = body;
            return this;
        }
        public Builder setBodyBytes(byte[] body) {
            this.bodyBytes = body;
            return this;
        }

        /**
         * The Builder's maps are passed to the request as the same references, so each call builds
         * a new request that shares them.
         */
        public HttpRequest2 build() {
            return new HttpRequest2(this);
        }
    }
}
