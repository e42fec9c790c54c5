/*
 * Holds the fields of a WISPr Redirect reply from the access gateway: access procedure, access
 * location, location name, login URL and abort-login URL. Each field has a plain getter and setter
 * and stays null until it is set. Message type and response code come from BaseMessageType, and
 * getDelay keeps the base value of 0.
 */
package jp.ne.wi2.i2.auth.wispr.bean;

/**
 * WISPAccessGatewayが応答するWISPr Redirectレスポンスの情報を保持するBeanクラスです。
 */
public class RedirectType extends BaseMessageType
{
	/** シリアルバージョン */
	private static final long serialVersionUID = 4032486081363086569L;

	/** アクセス手順 */
	private String accessProcedure;

	/** アクセス場所 */
	private String accessLocation;

	/** 場所名 */
	private String locationName;

	/** WISPrログインURL */
	private String loginUrl;

	/** WISPrログイン中断URL */
	private String abortLoginUrl;

	/**
	 * @return accessProcedure
	 */
	public String getAccessProcedure()
	{
		return accessProcedure;
	}

	/**
	 * @param accessProcedure セットする accessProcedure
	 */
	public void setAccessProcedure(String accessProcedure)
	{
		this.accessProcedure = accessProcedure;
	}

	/**
	 * @return accessLocation
	 */
	public String getAccessLocation()
	{
		return accessLocation;
	}

	/**
	 * @param accessLocation セットする accessLocation
	 */
	public void setAccessLocation(String accessLocation)
	{
		this.accessLocation = accessLocation;
	}

	/**
	 * @return locationName
	 */
	public String getLocationName()
	{
		return locationName;
	}

	/**
	 * @param locationName セットする locationName
	 */
	public void setLocationName(String locationName)
	{
		this.locationName = locationName;
	}

	/**
	 * @return loginUrl
	 */
	public String getLoginUrl()
	{
		return loginUrl;
	}

	/**
	 * @param loginUrl セットする loginUrl
	 */
	public void setLoginUrl(String loginUrl)
	{
		this.loginUrl = loginUrl;
	}

	/**
	 * @return abortLoginUrl
	 */
	public String getAbortLoginUrl()
	{
		return abortLoginUrl;
	}

	/**
	 * @param abortLoginUrl セットする abortLoginUrl
	 */
	public void setAbortLoginUrl(String abortLoginUrl)
	{
		this.abortLoginUrl = abortLoginUrl;
	}

	/**
	 * 文字列情報を返却します
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Builds text of the form
		// RedirectType[accessProcedure=...,accessLocation=...,locationName=...,loginUrl=...,abortLoginUrl=...],
		// listing only the five fields of this class. A field that was never set prints as null,
		// because StringBuffer.append of a null String appends the word null. The inherited
		// message type and response code are not included.
		StringBuffer sb = new StringBuffer();
		sb.append("RedirectType");
		sb.append("[");
		sb.append("accessProcedure=").append(accessProcedure);
		sb.append(",");
		sb.append("accessLocation=").append(accessLocation);
		sb.append(",");
		sb.append("locationName=").append(locationName);
		sb.append(",");
		sb.append("loginUrl=").append(loginUrl);
		sb.append(",");
		sb.append("abortLoginUrl=").append(abortLoginUrl);
		sb.append("]");
		return sb.toString();
	}
}
