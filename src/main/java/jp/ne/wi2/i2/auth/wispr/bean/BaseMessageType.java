package jp.ne.wi2.i2.auth.wispr.bean;

import java.io.Serializable;

/**
 * WISPrレスポンスの基本情報を保持するBeanクラスです。
 */
public abstract class BaseMessageType implements Serializable
{
	/** シリアルバージョン */
	private static final long serialVersionUID = 1L;

	/** メッセージタイプ */
	private Integer messageType;

	/** レスポンスコード */
	private Integer responseCode;

	/**
	 * @return delay
	 */
	public Integer getDelay()
	{
		// Always 0 here; only subclasses that override it, such as the poll reply, return a real
		// interval.
		return 0;
	}

	/**
	 * @return messageType
	 */
	public Integer getMessageType()
	{
		return messageType;
	}

	/**
	 * @param messageType セットする messageType
	 */
	public void setMessageType(Integer messageType)
	{
		this.messageType = messageType;
	}

	/**
	 * @return responseCode
	 */
	public Integer getResponseCode()
	{
		// Null until set, so unboxing it to int without a check can throw NullPointerException.
		return responseCode;
	}

	/**
	 * @param responseCode セットする responseCode
	 */
	public void setResponseCode(Integer responseCode)
	{
		this.responseCode = responseCode;
	}
}
