/*
 * Static helpers that read Apache HttpClient objects: one returns the status code of a response,
 * the other returns the redirect locations stored in an HttpContext. Neither helper keeps any
 * state.
 */
package jp.ne.wi2.i2.auth.util;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP関連Utilityクラス<br>
 * staticのみ
 */
public class HttpUtil {
	
	/**
	 * リダイレクトロケーションを表すキー
	 */
	private static final String HTTP_CONTEXT_ATTRIBUTE_REDIRECT_LOCATIONS = "http.protocol.redirect-locations";
	
	/**
	 * コンストラクタ
	 */
	private HttpUtil(){}
	

	/**
	 * HTTPステータスコードを取得<br>
	 * getStatusLine()が無い場合はIllegalStateExceptionをスローする
	 * @param reponse HttpResponse
	 * @return HTTPステータスコード
	 */
	public static int getHttpStatusCode(HttpResponse reponse) {
		// A null response is rejected here with IllegalArgumentException, before any call on it.
		if(reponse == null) throw new IllegalArgumentException();
		
		StatusLine statusLine = reponse.getStatusLine();
		// A response with no status line throws IllegalStateException rather than returning an
		// invented code.
		if(statusLine == null) throw new IllegalStateException();
		
		return statusLine.getStatusCode();
	}

	/**
	 * 内部リダイレクトのHTTPロケーションリスト取得<br>
	 * リダイレクトの結果が入っていると思われる
	 * @param context
	 * @return リダイレクトのロケーションリスト
	 */
	public static RedirectLocations getRedirectLocations(HttpContext context) {
		// Gives null when nothing was stored under this key in the context.
		return (RedirectLocations) context.getAttribute(HTTP_CONTEXT_ATTRIBUTE_REDIRECT_LOCATIONS);
	}
	
}
