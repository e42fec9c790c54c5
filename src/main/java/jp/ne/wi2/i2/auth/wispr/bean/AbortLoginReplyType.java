package jp.ne.wi2.i2.auth.wispr.bean;

/**
 * WISPAccessGatewayが応答するWISPr Abort Loginレスポンスの情報を保持するBeanクラスです。
 */
public class AbortLoginReplyType extends BaseMessageType
{
	/** シリアルバージョン */
	private static final long serialVersionUID = 3516751184571968576L;

	/** ログオフ用URL */
	private String logoffUrl;

	/**
	 * @return logoffUrl
	 */
	public String getLogoffUrl()
	{
		// Only holds what was set; nothing here fills or checks it, so it is null until a parser
		// or caller assigns it.
		return logoffUrl;
	}

	/**
	 * @param logoffUrl セットする logoffUrl
	 */
	public void setLogoffUrl(String logoffUrl)
	{
		this.logoffUrl = logoffUrl;
	}
	
}
