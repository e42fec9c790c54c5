package jp.ne.wi2.i2.auth.wispr.bean;

/**
 * WISPAccessGatewayが応答するWISPr Proxyレスポンスの情報を保持するBeanクラスです。
 */
public class ProxyType extends BaseMessageType
{
	/** シリアルバージョン */
	private static final long serialVersionUID = -2288631509327125473L;

	/** 次のリクエストまでの待機時間[秒] */
	private Integer delay;

	/** 次にアクセスするURL */
	private String nextUrl;

	/**
	 * @return delay
	 */
	@Override
	public Integer getDelay()
	{
		// Overrides the base getter; null when the response carried no delay.
		return delay;
	}

	/**
	 * @param delay セットする delay
	 */
	public void setDelay(Integer delay)
	{
		this.delay = delay;
	}

	/**
	 * @return nextUrl
	 */
	public String getNextUrl()
	{
		return nextUrl;
	}

	/**
	 * @param nextUrl セットする nextUrl
	 */
	public void setNextUrl(String nextUrl)
	{
		this.nextUrl = nextUrl;
	}

	/**
	 * 文字列情報を返却します
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ProxyType");
		sb.append("[");
		// A null field prints as "null", e.g. ProxyType[delay=null,nextUrl=null].
		sb.append("delay=").append(delay);
		sb.append(",");
		sb.append("nextUrl=").append(nextUrl);
		sb.append("]");
		return sb.toString();
	}
}
