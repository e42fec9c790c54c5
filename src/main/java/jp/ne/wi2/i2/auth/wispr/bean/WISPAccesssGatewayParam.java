/*
 * Wraps one parsed WISPr reply, held as a BaseMessageType, and lets callers test it against, and
 * cast it to, its concrete reply class. Each isXxx method is a single instanceof test. The
 * matching getXxx repeats that test and throws IllegalStateException, naming the actual class,
 * when it fails, so callers branch on isXxx before calling getXxx. The public constants hold the
 * WISPr message type and response code numbers in hex (0x64 is 100, 0xC9 is 201) for comparison
 * with the Integer values kept in BaseMessageType. The wrapped message is assigned only through
 * setBaseMessageType.
 */
package jp.ne.wi2.i2.auth.wispr.bean;

import java.io.Serializable;

/**
 * WISPAccessGatewayが応答するWISPrレスポンスの情報を保持するBeanクラスです。
 */
public class WISPAccesssGatewayParam implements Serializable
{
	/** シリアルバージョン */
	private static final long serialVersionUID = -7126892642993746449L;

	/** メッセージタイプ値 - 100:InitialRedirectMessage */
	public static final int MESSAGE_TYPE_INITIAL_REDIRECT_MESSAGE = 0x64;

	/** メッセージタイプ値 - 110:ProxyNotification */
	public static final int MESSAGE_TYPE_PROXY_NOTIFICATION = 0x6E;

	/** メッセージタイプ値 - 120:AuthenticationNotification */
	public static final int MESSAGE_TYPE_AUTHENTICATION_NOTIFICATION = 0x78;

	/** メッセージタイプ値 - 130:LogoffNotification */
	public static final int MESSAGE_TYPE_LOGOFF_NOTIFICATION = 0x82;

	/** メッセージタイプ値 - 140:ResponseToAuthenticationPoll */
	public static final int MESSAGE_TYPE_RESPONSE_TO_AUTHENTICATION_POLL = 0x8C;

	/** メッセージタイプ値 - 150:ResponseToAbortLogin */
	public static final int MESSAGE_TYPE_RESPONSE_TO_ABORT_LOGIN = 0x96;

	/** レスポンスコード値 - 0:No error */
	public static final int RESPONSE_CODE_NO_ERROR = 0x00;

	/** レスポンスコード値 - 50:Login succeeded */
	public static final int RESPONSE_CODE_LOGIN_SUCCEEDED = 0x32;

	/** レスポンスコード値 - 100:Login failed */
	public static final int RESPONSE_CODE_LOGIN_FAILED = 0x64;

	/** レスポンスコード値 - 102:RADIUS Server Error */
	public static final int RESPONSE_CODE_RADIUS_SERVER_ERROR = 0x66;

	/** レスポンスコード値 - 105:Network administrator error */
	public static final int RESPONSE_CODE_NETWORK_ADMINISTRATOR_ERROR = 0x69;

	/** レスポンスコード値 - 150:Logoff succeeded */
	public static final int RESPONSE_CODE_LOGOFF_SUCCEEDED = 0x96;

	/** レスポンスコード値 - 151:Login aborted */
	public static final int RESPONSE_CODE_LOGIN_ABORTED = 0x97;

	/** レスポンスコード値 - 200:Proxy detection */
	public static final int RESPONSE_CODE_PROXY_DETECTION = 0xC8;

	/** レスポンスコード値 - 201:Authentication pending */
	public static final int RESPONSE_CODE_AUTHENTICATION_PENDING = 0xC9;

	/** レスポンスコード値 - 255:Access Gateway Internal error */
	public static final int RESPONSE_CODE_ACCESS_GATEWAY_INTERNAL_ERROR = 0xFF;

	/** WISPrメッセージタイプ */
	private BaseMessageType baseMessageType;

	/**
	 * @return baseMessageType
	 */
	public boolean isRedirectType()
	{
		// instanceof is false for null, so this returns false until a RedirectType has been
		// stored.
		return baseMessageType instanceof RedirectType;
	}

	/**
	 * @return baseMessageType
	 */
	public RedirectType getRedirectType()
	{
		// The error text calls getClass() on the wrapped message, so on a wrapper with nothing set
		// this line raises NullPointerException rather than IllegalStateException; the other five
		// getters behave the same way.
		if (isRedirectType() == false) throw new IllegalStateException("Not Redirect Message Type! [MessageType=" + baseMessageType.getClass().getName() + "]");

		// The cast cannot fail here, because the instanceof test above has passed.
		return (RedirectType) baseMessageType;
	}

	/**
	 * @return baseMessageType
	 */
	public boolean isProxyType()
	{
		// True only when the stored message is a ProxyType; false when nothing is set.
		return baseMessageType instanceof ProxyType;
	}

	/**
	 * @return baseMessageType
	 */
	public ProxyType getProxyType()
	{
		if (isProxyType() == false) throw new IllegalStateException("Not Proxy Message Type! [MessageType=" + baseMessageType.getClass().getName() + "]");

		return (ProxyType) baseMessageType;
	}

	/**
	 * @return baseMessageType
	 */
	public boolean isAuthenticationReplyType()
	{
		// Same test for the Authentication reply, which carries the reply message, login results
		// URL, logoff URL and redirection URL.
		return baseMessageType instanceof AuthenticationReplyType;
	}

	/**
	 * @return baseMessageType
	 */
	public AuthenticationReplyType getAuthenticationReplyType()
	{
		if (isAuthenticationReplyType() == false) throw new IllegalStateException("Not Authentication Reply Message Type! [MessageType=" + baseMessageType.getClass().getName() + "]");

		return (AuthenticationReplyType) baseMessageType;
	}

	/**
	 * @return baseMessageType
	 */
	public boolean isAuthenticationPollReplyType()
	{
		// Same test for the Authentication Poll reply, the only reply class shown whose getDelay
		// returns a stored value instead of the base 0.
		return baseMessageType instanceof AuthenticationPollReplyType;
	}

	/**
	 * @return baseMessageType
	 */
	public AuthenticationPollReplyType getAuthenticationPollReplyType()
	{
		if (isAuthenticationPollReplyType() == false) throw new IllegalStateException("Not Authentication Poll Reply Message Type! [MessageType=" + baseMessageType.getClass().getName() + "]");

		return (AuthenticationPollReplyType) baseMessageType;
	}

	/**
	 * @return baseMessageType
	 */
	public boolean isLogoffReplyType()
	{
		// Same test for the Logoff reply, which adds no fields to the base message type and
		// response code.
		return baseMessageType instanceof LogoffReplyType;
	}

	/**
	 * @return baseMessageType
	 */
	public LogoffReplyType getLogoffReplyType()
	{
		if (isLogoffReplyType() == false) throw new IllegalStateException("Not Logoff Reply Message Type! [MessageType=" + baseMessageType.getClass().getName() + "]");

		return (LogoffReplyType) baseMessageType;
	}

	/**
	 * @return baseMessageType
	 */
	public boolean isAbortLoginReplyType()
	{
		// Same test for the Abort Login reply, which adds only a logoff URL.
		return baseMessageType instanceof AbortLoginReplyType;
	}

	/**
	 * @return baseMessageType
	 */
	public AbortLoginReplyType getAbortLoginReplyType()
	{
		if (isAbortLoginReplyType() == false) throw new IllegalStateException("Not Abort Login Reply Message Type! [MessageType=" + baseMessageType.getClass().getName() + "]");

		return (AbortLoginReplyType) baseMessageType;
	}

	/**
	 * @param baseMessageType セットする baseMessageType
	 */
	public void setBaseMessageType(BaseMessageType baseMessageType)
	{
		// Replaces any earlier message; passing null makes every isXxx return false.
		this.baseMessageType = baseMessageType;
	}

	/**
	 * 文字列情報を返却します
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{

		// Output is WISPAccessGatewayParam[baseMessageType: followed by the wrapped object's own
		// toString, for example RedirectType[...] for a redirect. The wrapped message must be set,
		// or the toString() call below throws NullPointerException.
		StringBuffer sb = new StringBuffer();
		sb.append("WISPAccessGatewayParam");
		sb.append("[");
		sb.append("baseMessageType:").append(baseMessageType.toString());

		return sb.toString();
	}
}
