/*
 * Tracks one WISPr login exchange and builds each next request from the last gateway message.
 * After each request, postExecuteRequest takes the message parsed by the redirect strategy, makes
 * it nowParam and stores it in the field for its type. checkResult, nextProcess and
 * createHttpUriRequestForAuth then branch on nowParam's type to judge the reply, decide whether to
 * continue, and build the next request. The logoff methods read the stored authentication replies
 * and fall back to a configured logoff URL. initialize clears the message state so one instance
 * can run a new exchange.
 */
package jp.ne.wi2.i2.auth.wispr.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.ne.wi2.i2.auth.client.AuthHttpContext;
import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.util.Log;
import jp.ne.wi2.i2.auth.wispr.bean.AbortLoginReplyType;
import jp.ne.wi2.i2.auth.wispr.bean.AuthenticationPollReplyType;
import jp.ne.wi2.i2.auth.wispr.bean.AuthenticationReplyType;
import jp.ne.wi2.i2.auth.wispr.bean.LogoffReplyType;
import jp.ne.wi2.i2.auth.wispr.bean.ProxyType;
import jp.ne.wi2.i2.auth.wispr.bean.RedirectType;
import jp.ne.wi2.i2.auth.wispr.bean.WISPAccesssGatewayParam;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * WISPr認証プロトコルの処理状態を保存するクラスです。<br>
 * スレッドアンセーフです。２つ以上のスレッドから１つのインスタンスを利用しないでください。<br>
 * 認証フロー
 * <p>
 * 1.初期アクセスによりリダイレクトを起こす<br>
 * 2.リダイレクトメッセージを受信する<br>
 * 3.ログインページに対してログイン処理を行う<br>
 * 4.認証結果の取得（Delayありの場合は待機してから再取得）<br>
 * 5.Logoff URL の取得<br>
 * <p>
 */

public class WISPrHttpContext extends AuthHttpContext {

	private static final long serialVersionUID = 5157603000559095550L;

	/**
	 * Returned by getRedirectMaxCount as the limit on followed redirects.
	 */
	private static final int REDIRECT_MAX_COUNT = 5;

	private RedirectType redirectType = null;
	private ProxyType proxyType = null;
	private AuthenticationReplyType authenticationReplyType = null;
	private AuthenticationPollReplyType authenticationPollReplyType = null;
	private LogoffReplyType logoffReplyType = null;
	private AbortLoginReplyType abortLoginReplyType = null;

	/**
	 * Most recent gateway message; null means no message was parsed from the last response, which
	 * the request builder treats as "send the initial access".
	 */
	private WISPAccesssGatewayParam nowParam = null;

	/**
	 * Not serialized; getRedirectStrategy rebuilds it when it is null after deserialization.
	 */
	private transient WISPrAuthRedirectStrategy redirectStrategy = null;

	private String initialAccessUrl;
	private String logoffUrl;

	/**
	 * 初期アクセス先を既定のURLとして新しいインスタンスを初期化します。
	 */
	public WISPrHttpContext() {
		this(DEFAULT_INITIAL_PAGE);
	}

	public WISPrHttpContext(CookieStore cookieStore, Log log) {
		this(DEFAULT_INITIAL_PAGE, null, cookieStore, log);
	}

	/**
	 * 初期アクセス先のURLを設定することができます。<br>
	 */
	public WISPrHttpContext(String initialAccessUrl) {
		this(initialAccessUrl, null);
	}

	public WISPrHttpContext(String initialAccessUrl, String logoffUrl) {
		this.initialAccessUrl = initialAccessUrl;
		this.logoffUrl = logoffUrl;
		this.redirectStrategy = new WISPrAuthRedirectStrategy();
	}

	public WISPrHttpContext(String initialAccessUrl, String logoffUrl, CookieStore cookieStore, Log log) {
		super(cookieStore, log);
		this.initialAccessUrl = initialAccessUrl;
		this.logoffUrl = logoffUrl;
		this.redirectStrategy = new WISPrAuthRedirectStrategy();
	}

	protected static final String DEFAULT_INITIAL_PAGE = "http://www.msftncsi.com/ncsi.txt";

	/**
	 * Clears only the parsed messages; the URLs and redirect strategy are kept.
	 */
	public void initialize() {
		redirectType = null;
		proxyType = null;
		authenticationReplyType = null;
		authenticationPollReplyType = null;
		logoffReplyType = null;
		abortLoginReplyType = null;
		nowParam = null;
	}

	@Override
	public boolean necessaryLogoff() {
		// Checks the authentication reply first, then the poll reply, then the configured URL;
		// unlike isSupportLogoff, an authentication reply without a logoff URL returns false even
		// when logoffUrl is set.
		if (authenticationReplyType != null) {
			return (authenticationReplyType.getLogoffUrl() == null) ? false
					: true;
		} else if (authenticationPollReplyType != null) {
			return (authenticationPollReplyType.getLogoffUrl() == null) ? false
					: true;
		}
		return (logoffUrl == null) ? false : true;
	}

	@Override
	public void postExecuteRequest() {
		super.postExecuteRequest();
		// A null result still overwrites nowParam, so checkResult reports success, nextProcess
		// returns false and the next auth request goes to the initial URL, while earlier stored
		// replies stay as they were.
		nowParam = redirectStrategy.getWispAccessGatewayParam();
		if (nowParam == null)
			return;
		if (nowParam.isRedirectType()) {
			redirectType = nowParam.getRedirectType();
		} else if (nowParam.isProxyType()) {
			// A later proxy reply replaces the stored one only if it carries a next URL, so a
			// reply without one cannot erase a usable next URL from an earlier reply.
			if (proxyType == null || nowParam.getProxyType().getNextUrl() != null) {
				proxyType = nowParam.getProxyType();
			}
		} else if (nowParam.isAuthenticationReplyType()) {
			authenticationReplyType = nowParam.getAuthenticationReplyType();
		} else if (nowParam.isAuthenticationPollReplyType()) {
			authenticationPollReplyType = nowParam
					.getAuthenticationPollReplyType();
		} else if (nowParam.isLogoffReplyType()) {
			logoffReplyType = nowParam.getLogoffReplyType();
		} else if (nowParam.isAbortLoginReplyType()) {
			abortLoginReplyType = nowParam.getAbortLoginReplyType();
		}
	}

	@Override
	public boolean isSupportLogoff() {
		// Falls through to the configured logoff URL when neither reply provides one.
		if (authenticationReplyType != null
				&& authenticationReplyType.getLogoffUrl() != null) {
			return true;
		} else if (authenticationPollReplyType != null
				&& authenticationPollReplyType.getLogoffUrl() != null) {
			return true;
		}
		return (logoffUrl == null) ? false : true;
	}

	@Override
	public HashMap<String, Object> checkResult(HttpResponse httpResponse) {
		boolean isSuccess = (boolean) super.checkResult(httpResponse).get(
				"result");
		boolean result = false;
		int responseCode = 0;
		boolean isAuthenticated = false;
		// Only this branch sets isAuthenticated; for example an authentication reply with code 201
		// gives result true, code 201 and isAuthenticated false.
		if (nowParam == null) {
			result = true;
			isAuthenticated = true;
		} else if (nowParam.isRedirectType()) {
			responseCode = redirectType.getResponseCode();
			if (responseCode == 0) {
				result = true;
			}
		} else if (nowParam.isProxyType()) {
			responseCode = proxyType.getResponseCode();
			if (responseCode == 200) {
				result = true;
			}
		} else if (nowParam.isAuthenticationReplyType()) {
			responseCode = authenticationReplyType.getResponseCode();
			if (responseCode == 50 || responseCode == 201) {
				result = true;
			}
		} else if (nowParam.isAuthenticationPollReplyType()) {
			responseCode = authenticationPollReplyType.getResponseCode();
			if (responseCode == 50 || responseCode == 201) {
				result = true;
			}
		} else if (nowParam.isLogoffReplyType()) {
			responseCode = logoffReplyType.getResponseCode();
			if (responseCode == 150) {
				result = true;
			}
		} else if (nowParam.isAbortLoginReplyType()) {
			responseCode = abortLoginReplyType.getResponseCode();
			if (responseCode == 50 || responseCode == 151) {
				result = true;
			}
		}
		// Callers read the keys "result", "code" and "isAuthenticated"; code stays 0 when nowParam
		// is null or of an unhandled type.
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("result", result);
		resultMap.put("code", responseCode);
		resultMap.put("isAuthenticated", isAuthenticated);
		return resultMap;
	}

	@Override
	public boolean nextProcess() {
		boolean result = false;
		if (nowParam != null) {
			if (nowParam.isRedirectType()) {
				result = true;
			} else if (nowParam.isProxyType()) {
				result = true;
			} else if (nowParam.isAuthenticationReplyType()) {
				if (authenticationReplyType.getResponseCode() == 201) {
					result = true;
				}
			} else if (nowParam.isAuthenticationPollReplyType()) {
				if (authenticationPollReplyType.getResponseCode() == 201) {
					result = true;
				}
			} else if (nowParam.isLogoffReplyType()) {
				result = false;
			} else if (nowParam.isAbortLoginReplyType()) {
				if (abortLoginReplyType.getResponseCode() == 50) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * A null nowParam gives a GET of the initial URL; a redirect gives a login form POST; a proxy
	 * or poll reply waits its delay before its GET; an authentication reply gets its results URL;
	 * any other message type returns null.
	 */
	public HttpUriRequest createHttpUriRequestForAuth(LoginParameter parameter) {
		HttpUriRequest request = null;

		if (nowParam == null) {
			request = createHttpUriRequest(initialAccessUrl, HttpMethod.GET,
					new ArrayList<NameValuePair>());
			return request;
		} else if (nowParam.isRedirectType()) {
			// Capacity matches the five form fields added below.
			List<NameValuePair> formparams = new ArrayList<NameValuePair>(5);
			String userName = parameter.getUserName();
			String password = parameter.getPassword();
			formparams.add(new BasicNameValuePair("UserName", userName));
			formparams.add(new BasicNameValuePair("Password", password));
			formparams.add(new BasicNameValuePair("button", "Login"));
			formparams.add(new BasicNameValuePair("FNAME", "0"));
			// The initial access URL is sent as OriginatingServer.
			formparams
					.add(new BasicNameValuePair("OriginatingServer", initialAccessUrl));
			request = createHttpUriRequest(redirectType.getLoginUrl(),
					HttpMethod.POST, formparams);
		} else if (nowParam.isProxyType()) {
			delay(proxyType.getDelay());
			request = createHttpUriRequest(proxyType.getNextUrl(),
					HttpMethod.GET, new ArrayList<NameValuePair>());
		} else if (nowParam.isAuthenticationReplyType()) {
			request = createHttpUriRequest(
					authenticationReplyType.getLoginResultsUrl(),
					HttpMethod.GET, new ArrayList<NameValuePair>());
		} else if (nowParam.isAuthenticationPollReplyType()) {
			delay(authenticationPollReplyType.getDelay());
			request = createHttpUriRequest(
					authenticationReplyType.getLoginResultsUrl(),
					HttpMethod.GET, new ArrayList<NameValuePair>());
		}
		return request;
	}

	/**
	 * Needs a stored redirect message, since only it supplies the abort URL; without one it throws
	 * IllegalStateException.
	 */
	public HttpUriRequest createHttpUriRequestForAbort() {
		HttpUriRequest request = null;
		if (redirectType == null) {
			throw new IllegalStateException("リダイレクトメッセージを受け取っていません。");
		}
		request = createHttpUriRequest(redirectType.getAbortLoginUrl(),
				HttpMethod.GET, new ArrayList<NameValuePair>());
		return request;
	}

	@Override
	public HttpUriRequest createHttpUriRequestForLogoff() {
		HttpUriRequest request = null;
		// Uses the same priority as necessaryLogoff and throws IllegalStateException when no reply
		// or configured URL gives a logoff target.
		if (authenticationReplyType != null) {
			request = createHttpUriRequest(authenticationReplyType.getLogoffUrl(),
					HttpMethod.GET, new ArrayList<NameValuePair>());
		} else if (authenticationPollReplyType != null) {
			request = createHttpUriRequest(
					authenticationPollReplyType.getLogoffUrl(), HttpMethod.GET,
					new ArrayList<NameValuePair>());
		} else {
			if (logoffUrl != null) {
				request = createHttpUriRequest(logoffUrl, HttpMethod.GET,
						new ArrayList<NameValuePair>());
			} else {
				throw new IllegalStateException(
						"認証の返信メッセージを受け取っていないか、強制ログオフのURLが設定されていません。");
			}
		}
		return request;
	}

	@Override
	public int getRedirectMaxCount() {
		return REDIRECT_MAX_COUNT;
	}

	@Override
	public RedirectStrategy getRedirectStrategy() {
		if (redirectStrategy == null) {
			redirectStrategy = new WISPrAuthRedirectStrategy();
		}
		return redirectStrategy;
	}

	/**
	 * The delay is in seconds: 3 becomes a 3000 ms sleep. Null skips waiting, and an interrupt
	 * ends the wait early without being rethrown.
	 */
	private void delay(Integer second) {
		if (second == null) {
			return;
		}
		try {
			Thread.sleep(second * 1000);
		} catch (InterruptedException e) {
		}
	}
}
