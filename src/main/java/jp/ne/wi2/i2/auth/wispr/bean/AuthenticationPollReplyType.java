package jp.ne.wi2.i2.auth.wispr.bean;

/**
 * WISPAccessGatewayが応答するWISPr Authentication Pollレスポンスの情報を保持するBeanクラスです。
 */
public class AuthenticationPollReplyType extends BaseMessageType
{
	/** シリアルバージョン */
	private static final long serialVersionUID = 737895294170731762L;

	/** Replyメッセージ */
	private String replyMessage;

	/** リクエスト実行(ポーリング)間隔 */
	private Integer delay;

	/** ログオフ用URL */
	private String logoffUrl;

	/**
	 * @return replyMessage
	 */
	public String getReplyMessage()
	{
		// Null until set; the message text is kept exactly as given.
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
	 * @return delay
	 */
	@Override
	public Integer getDelay()
	{
		// Overrides the base class, which always reports 0, so a poll reply gives back its own
		// interval, possibly null if never set.
		return delay;
	}

	/**
	 * @param delay セットする delay
	 */
	public void setDelay(Integer delay)
	{
		// The value is stored as given, with no range check; null is allowed.
		this.delay = delay;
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
		this.logoffUrl = logoffUrl;
	}
}
