package jp.ne.wi2.i2.auth.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.wi2.i2.auth.util.DefaultLog;
import jp.ne.wi2.i2.auth.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

public abstract class AuthHttpContext implements HttpContext, Serializable {

	private static final long serialVersionUID = 6313502467726947014L;

    /** Redirect 最大実行回数 */
    private static final Integer DEFAULT_MAX_REDIRECT = 3;

	/**
	 * 認証状態
	 */
	public static enum AuthStatus {
		NOT_CONNECTED, TRY_CONNECTING, CONNECT, TRY_LOGOFF
	};

	/**
	 * Http-Method方式
	 */
	public static enum HttpMethod {
		POST, GET
	}

	/**
	 * Serializationしないオブジェクトのロガー
	 *
	 * @see writeObjectメソッド
	 * @see readObjectメソッド
	 */
	protected transient Log logger = null;

	/** Serialization前のロガーのクラス名の保存先 */
	private String loggerClassName = null;

	/** 現在のHTTPコンテキストの状態 */
	protected AuthStatus status = AuthStatus.NOT_CONNECTED;

	/**
	 * 属性をMapで管理
	 *
	 * @see getAttributeメソッド
	 * @see setAttributeメソッド
	 */
	protected transient Map<String, Object> attributeMap = null;

	private CookieStore cookieStore;

	/**
	 * コンストラクタ
	 *
	 * @param cookieStore アクセス時に利用する Cookie 情報
	 * @param logger      ロガー
	 */
	public AuthHttpContext(final CookieStore cookieStore, final Log logger) {
		this.cookieStore = cookieStore;
		this.logger = logger;
		// Only the logger's class name is serialized, because the logger field is transient;
		// readObject rebuilds it from this name, so the logger class needs a public no-argument
		// constructor. A logger whose class cannot be instantiated that way (for example an anonymous
		// class) makes deserialization fail.
		this.loggerClassName = logger.getClass().getName();
		// The attribute map is transient and is rebuilt empty after deserialization, so attributes
		// never survive serialization.
		this.attributeMap = new HashMap<String, Object>();
	}

    public AuthHttpContext() {
        this(new BasicCookieStore(),new DefaultLog());
    }

    /**
     * ログオフ済みか判断する
     *
     * @return true - ログオフ済み
     */
    public boolean isLogoff() {
        // Only NOT_CONNECTED counts as logged off; TRY_CONNECTING, CONNECT and TRY_LOGOFF all
        // count as still logged on.
        return this.status == AuthStatus.NOT_CONNECTED;
    }

	/**
	 * 認証に成功しているかチェックする。
	 *
	 * @return 成功：「result」にTrueもしくはUrlが格納されたMap/ 失敗：「result」にFalseが格納されたMap
	 */
	public HashMap<String, Object> checkResult(HttpResponse response) {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
        // This base version always reports failure; subclasses override it to put true or a URL
        // under "result".
        resultMap.put("result", false);
		return resultMap;
	}

	public boolean isSupportLogoff() {
		return false;
	}

	public boolean necessaryLogoff() {
		return false;
	}

	/**
	 * {@link AuthHttpContext#getStatus() status}の取得
	 *
	 * @return {@link AuthHttpContext#getStatus() status}
	 */
	public AuthStatus getStatus() {
		return status;
	}

	/** 認証時の次アクションの有無(リダイレクト処理など) */
	public boolean nextProcess() {
		return false;
	}

	/**
	 * {@link AuthHttpContext#getStatus() 状態}を更新する
	 *
	 * @param status {@link AuthHttpContext#getStatus() 状態}
	 */
	public void changeStatus(AuthStatus status) {
		this.status = status;
	}

	/** 認証に必要な情報をセットしたRequestに変更 */
	public HttpUriRequest createHttpUriRequestForAuth() {
		return null;
	}

	/** ログオフに必要な情報をセットしたRequestに変更 */
	public HttpUriRequest createHttpUriRequestForLogoff() {
		return null;
	};

	/**
	 * アクセス時に利用する Cookie 情報の取得
	 *
	 * @return アクセス時に利用する Cookie 情報
	 */
	public CookieStore getCookieStore() {
		return cookieStore;
	}

    /**
	 * Redirect最大実行回数の取得
     *
     * @return Redirect最大実行回数
	 */
    public int getRedirectMaxCount() {
        // Three redirects by default; returning 0 from an override turns redirects off entirely
        // (see createRequestConfig).
        return AuthHttpContext.DEFAULT_MAX_REDIRECT;
    }

    /**
     * 認証時のRedirect Strategyの取得
     *
     * @return オーバーライドされる場合は、適切なStrategyを返すこと
     */
    public RedirectStrategy getRedirectStrategy() {
        return new DefaultRedirectStrategy();
    }

    /**
     * @see org.apache.http.protocol.HttpContext#getAttribute(java.lang.String)
     */
	public Object getAttribute(String id) {
		// The map can be null after deserialization in a subclass or before construction finishes,
		// so each accessor creates it lazily.
		if (attributeMap == null) {
			attributeMap = new HashMap<String, Object>();
		}
		return attributeMap.get(id);
	}

	/**
     * @see org.apache.http.protocol.HttpContext#setAttribute(java.lang.String, java.lang.Object)
     */
	public void setAttribute(String id, Object obj) {
		// Both id and obj go through string concatenation, so a null value logs as "null" rather
		// than throwing.
		if (logger.isDebugEnabled()) {
			logger.debug("setAttribute(id=" + id + ", obj=" + obj + ")");
		}
		if (attributeMap == null) {
			attributeMap = new HashMap<String, Object>();
		}
		attributeMap.put(id, obj);
	}

	/**
     * @see org.apache.http.protocol.HttpContext#removeAttribute(java.lang.String)
     */
	public Object removeAttribute(String id) {
		if (attributeMap == null) {
			attributeMap = new HashMap<String, Object>();
		}
		return attributeMap.remove(id);
	}

	/**
	 * {@link AuthHttpContext#createHttpUriRequestForAuth()} / {@link AuthHttpContext#createHttpUriRequestForLogoff()} から呼び出される想定
	 *
	 * @param url
	 * @param method
	 * @param paramList
	 * @return 生成したRequest(生成に失敗した場合はnull)
	 */
	protected HttpUriRequest createHttpUriRequest(final String url,
			final HttpMethod method, final List<NameValuePair> paramList) {
		HttpUriRequest res = null;
		try {
			switch (method) {
			case GET:
				// GETの場合、URL引数の設定
				URI uri = new URIBuilder(url).addParameters(paramList).build();
				res = new HttpGet(uri);
				break;

			case POST:
				HttpPost httpPost = new HttpPost(url);
				// UrlEncodedFormEntity uses the library's default charset here, not UTF-8, which
				// affects non-ASCII parameter values.
				httpPost.setEntity(new UrlEncodedFormEntity(paramList));
				res = httpPost;
				break;
			default:
				// Unreachable with the current two-value enum; a null method throws
				// NullPointerException at the switch instead.
				throw new IllegalStateException(
						"GET/POST以外のHTTP-Methodが指定されました。[method=" + method.name()
								+ "]");
			}
		} catch (URISyntaxException e) {
			// URLの解析に失敗した場合
			logger.error(e);
		} catch (UnsupportedEncodingException e) {
			// リクエストのエンコードに失敗した場合
			logger.error(e);
		}
		return res;
	}

	/**
	 * @see java.io.Serializable
	 */
	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}

	/**
	 * @see java.io.Serializable
	 */
	private void readObject(ObjectInputStream aInputStream)
			throws IOException, ClassNotFoundException {
		aInputStream.defaultReadObject();
		attributeMap = new HashMap<String, Object>();
		try {
			// Needs the no-argument constructor of the logger class recorded at construction; a
			// missing class surfaces as ClassNotFoundException.
			logger = (Log) Class.forName(loggerClassName).newInstance();
		} catch (IllegalAccessException exception) {
			throw new IOException(exception);
		} catch (InstantiationException exception) {
			throw new IOException(exception);
		}
	}

    /**
     * 対象URLへ接続する前の実装する処理
     */
    public void preExecuteRequest() {
    }

    /**
     * 対象URLへ接続後の実装する処理
     */
    public void postExecuteRequest() {
    }

}
