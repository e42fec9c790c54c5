package jp.ne.wi2.i2.auth.wispr.client;

import jp.ne.wi2.i2.auth.util.AndroidLog;

/** Android用 コンテキストをSerializeできるWISPrClientクラスです。 */
public class AndroidContextSerializableWISPrAuthClient extends ContextSerializableWISPrAuthClient
{
	/**
	 * コンストラクタ<br/>
	 * 
	 * @param context WISPrHttpContext
	 * @param userAgent User Agent
	 * @param connectionTimeoutMillis 接続タイムアウト[ミリ秒]
	 * @param socketTimeoutMillis ソケットタイムアウト[ミリ秒]
	 * @param serializer Serializer
	 */
	public AndroidContextSerializableWISPrAuthClient(WISPrHttpContext context, String userAgent, Integer connectionTimeoutMillis, Integer socketTimeoutMillis, ContextSerializer serializer)
	{
		// The parent constructor may already load a saved context before the logger below is
		// replaced.
		super(context, userAgent, connectionTimeoutMillis, socketTimeoutMillis, serializer);

		// Replaces the inherited logger, so log output from this client goes to the Android log
		// from here on.
		logger = new AndroidLog();
	}
}
