package jp.ne.wi2.i2.auth.wispr.bean;

/**
 * WISPAccessGatewayが応答するWISPr Authenticationレスポンスの情報を保持するBeanクラスです。
 */
public class AuthenticationReplyType extends BaseMessageType
{
	/** シリアルバージョン */
	private static final long serialVersionUID = 1377282620177652750L;

	/** Replyメッセージ */
	private String replyMessage;

	/** WISPrリクエスト実行URL */
	private String loginResultsUrl;

	/** ログオフURL */
	private String logoffUrl;

	/** リダイレクトURL */
	private String redirectionUrl;

	/**
	 * @return replyMessage
	 */
	public String getReplyMessage()
	{
		// Null until set; kept exactly as given.
		return replyMessage;
	}

	/**
	 * @param replyMessage セットする replyMessage
	 */
	public void setReplyMessage(String replyMessage)
	{
		this.replyMessage = replyMessage;
	}

	/**
	 * @return loginResultsUrl
	 */
	public String getLoginResultsUrl()
	{
		// Holds the URL that later requests are sent to; nothing here checks its form.
		return loginResultsUrl;
	}

	/**
	 * @param loginResultsUrl セットする loginResultsUrl
	 */
	public void setLoginResultsUrl(String loginResultsUrl)
	{
		this.loginResultsUrl = loginResultsUrl;
	}

	/**
	 * @return logoffUrl
	 */
	public String getLogoffUrl()
	{
		return logoffUrl;
	}

	/**
	 * @param logoffUrl セットする logoffUrl
	 */
	public void setLogoffUrl(String logoffUrl)
	{
		// Stored as given; a null value is accepted.
		this.logoffUrl = logoffUrl;
	}

	/**
	 * @return redirectionUrl
	 */
	public String getRedirectionUrl()
	{
		return redirectionUrl;
	}

	/**
	 * @param redirectionUrl セットする redirectionUrl
	 */
	public void setRedirectionUrl(String redirectionUrl)
	{
		// Stored as given, with no check on the URL.
		this.redirectionUrl = redirectionUrl;
	}
}
