/*
 * Android form of WISPrHttpContext. Every constructor chains to the two-argument one, which passes
 * a new BasicCookieStore and an Android logger to the base class. The no-argument form supplies a
 * fixed detection URL, and the one-argument form passes a null proxy host.
 */
package jp.ne.wi2.i2.auth.wispr.client;

import jp.ne.wi2.i2.auth.util.AndroidLog;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * Android用コンテキストクラスです。
 */
public class AndroidWISPrHttpContext extends WISPrHttpContext
{
	/** シリアルバージョン */
	private static final long serialVersionUID = -3325165128056271974L;

	/**
	 * デフォルトコンストラクタ
	 */
	public AndroidWISPrHttpContext()
	{
		this("http://www.msftncsi.com/ncsi.txt");
	}

	/**
	 * コンストラクタ
	 * 
	 * @param detectUrl 疎通確認URL
	 */
	public AndroidWISPrHttpContext(String detectUrl)
	{
		this(detectUrl, null);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param detectUrl 疎通確認URL
	 * @param proxyHost プロクシサーバホスト
	 */
	public AndroidWISPrHttpContext(String detectUrl, String proxyHost)
	{
		super(detectUrl, proxyHost, new BasicCookieStore(), new AndroidLog());
	}
}
