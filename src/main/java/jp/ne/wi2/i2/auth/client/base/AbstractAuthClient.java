package jp.ne.wi2.i2.auth.client.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ne.wi2.i2.auth.client.AuthHttpContext;
import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.exception.AuthenticationException;
import jp.ne.wi2.i2.auth.util.DefaultLog;
import jp.ne.wi2.i2.auth.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

/**
 * 認証を行う抽象クラス
 * @param <P> 認証パラメタ
 * @param <C> 認証処理で利用するContext
 */
public abstract class AbstractAuthClient<P extends LoginParameter, C extends AuthHttpContext>
        implements AuthClient<P> {

    private C httpContext;
    private String userAgent;
    private Integer connectionTimeoutMillis;
    private Integer socketTimeoutMillis;

    /**
	 * ロガー
	 */
	protected Log logger = null;

    /**
     * コンストラクタ
     * @param httpContext {@link getHttpContext}
     * @param userAgent {@link getUserAgent}
     * @param connectionTimeoutMillis {@link getConnectionTimeoutMillis}
     * @param socketTimeoutMillis {@link getSocketTimeoutMillis}
     */
    public AbstractAuthClient(final C httpContext,
            final String userAgent, final Integer connectionTimeoutMillis, final Integer socketTimeoutMillis) {
        this.httpContext = httpContext;
        this.userAgent = userAgent;
        this.connectionTimeoutMillis = connectionTimeoutMillis;
        this.socketTimeoutMillis = socketTimeoutMillis;
        logger = new DefaultLog();
	}

   /**
    * コンストラクタ
    * 認証時に利用するUserAgent文字列は「{@link AuthClient#DEFAULT_USER_AGENT}」になる
    * 通信time-outは{@link AuthClient#DEFAULT_TIMEOUT}ms
    * @param aContext {@link getHttpContext()}
    */
    public AbstractAuthClient(C aContext) {
        this(aContext, DEFAULT_USER_AGENT);
    }

    /**
     * コンストラクタ
     * 通信タイムアウト：{@link AuthClient#DEFAULT_TIMEOUT}ms
     * @param aContext {@link getHttpContext()}
     * @param aUserAgent {@link getUserAgent}
     */
    public AbstractAuthClient(C aContext, String aUserAgent) {
        this(aContext, aUserAgent, DEFAULT_TIMEOUT);
    }

    /**
     * コンストラクタ
     * UserAgent:{@link AuthClient#DEFAULT_USER_AGENT}
     * @param aContext {@link getHttpContext()}
     * @param aTimeoutMillis タイムアウト
     */
    public AbstractAuthClient(C aContext, Integer aTimeoutMillis) {
        this(aContext, DEFAULT_USER_AGENT, aTimeoutMillis);
    }

   /**
    * コンストラクタ
    * @param httpContext {@link getHttpContext()}
     * @param aUserAgent {@link getUserAgent}
    * @param aTimeoutMillis 通信タイムアウト(ms)
    */
    public AbstractAuthClient(C httpContext, String aUserAgent, Integer aTimeoutMillis) {
        // A single timeout value is used for both the connect timeout and the socket timeout.
        this(httpContext, aUserAgent, aTimeoutMillis, aTimeoutMillis);
    }


	/**
	 * 認証処理で利用するhttpContextの取得
	 *
	 * @return {@link httpContext}
	 */
	public C getHttpContext() {
		return httpContext;
	}

	/** ログオフが必要か否かの判断
	 *
	 * @return ログオフをサポートしていて、ログオフされていない場合はtrue
	 */
	public boolean nessesaryLogoff() {
		C context = this.getHttpContext();
		if (context != null) {
			// Logoff is needed only when the context supports it and its status is not
			// NOT_CONNECTED; a null context never needs logoff.
			return context.isSupportLogoff() && !context.isLogoff();
		}
		return false;
	}

	/**
	 * HttpClientを実行する。
	 * @param aRequestConfig
	 * @param aHeaderList
	 * @param aRequest
	 * @return response
	 * @throws AuthenticationException, IOException
	 */
	protected HttpResponse executeHttp(RequestConfig aRequestConfig, List<Header> aHeaderList,
                                       HttpUriRequest aRequest)
                throws AuthenticationException,IOException {
        // A new HttpClient is built for every request; cookies carry over only through the
        // context's shared CookieStore.
        HttpClient httpClient = createHttpClient(aRequestConfig, aHeaderList);
        // The hooks run around execute, and postExecuteRequest is skipped if execute throws.
        httpContext.preExecuteRequest();
        // The context is passed as the HttpContext, so the client stores its per-request
        // attributes in the context's attribute map.
        HttpResponse res = httpClient.execute(aRequest, httpContext);
        httpContext.postExecuteRequest();
        return res;
	}

    /**
	 * HTTP通信の為のパラメータGroup生成
	 * @param connectTimeout 接続タイムアウト(ms)
	 * @param socketTimeout ソケットタイムアウト(ms)
	 * @return HttpパラメタGroup
	 */
	protected RequestConfig createRequestConfig(final int connectTimeout, final int socketTimeout) {
		final int redirectMaxCount = httpContext.getRedirectMaxCount();
		// A maximum of 0 means redirects are disabled entirely. A negative value also disables
		// them, although it is still passed to setMaxRedirects.
		final boolean redirectsEnabled = (redirectMaxCount > 0) ? true : false; // 再帰上限が0指定の場合、Redirect処理を行わない場合と同義とする。
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout)
                .setRedirectsEnabled(redirectsEnabled)
                .setMaxRedirects(redirectMaxCount)
                .setCircularRedirectsAllowed(false)
				.build();
		return requestConfig;
	}

	/**
	 * 通信時のヘッダ情報の生成
	 */
	protected List<Header> createHeader(){
		final List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader("Accept-Charset", "utf-8"));
		// Japanese is preferred, with English at weight 0.8 as the fallback.
		headers.add(new BasicHeader("Accept-Language", "ja, en;q=0.8"));
		return headers;
	}

	/**
	 * HTTP通信の為のHttpClient生成
	 * @param requestConfig HttpClient パラメタGroup
	 * @param headers デフォルトのヘッダ情報
	 * @return HttpClient
	 */
	protected HttpClient createHttpClient(final RequestConfig requestConfig,
			final List<Header> headers) {
		HttpClient httpClient = HttpClientBuilder.create()
				.setDefaultHeaders(headers)
				.setDefaultRequestConfig(requestConfig)
				.setDefaultCookieStore(httpContext.getCookieStore())
                .setRedirectStrategy(httpContext.getRedirectStrategy())
				.setUserAgent(getUserAgent())
				.build();
		return httpClient;
	}

	/**
     * {@link httpContext}のセット
	 * @param httpContext
	 */
	protected void setHttpContext(C httpContext) {
		this.httpContext = httpContext;
	}

	/**
	 * 認証時に利用するユーザエージェント情報の取得
	 * @return ユーザエージェント情報
	 */
	public String getUserAgent() {
		return userAgent;
	}

    /**
     * 接続タイムアウト(ms)の取得
     * @return 接続タイムアウト(ms)
     */
    public Integer getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    /**
     * ソケットタイムアウト(ms)の取得
     * @return ソケットタイムアウト(ms)
     */
    public Integer getSocketTimeoutMillis() {
        return socketTimeoutMillis;
    }
}
