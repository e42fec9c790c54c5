/*
 * Builds WISPr auth clients for Android from a property map. The constructor reads the Android
 * Context, an optional user agent and optional timeouts, then passes an optional SSID list to the
 * base factory's initialize. For each SSID, createAuthClient pairs a new AndroidWISPrHttpContext
 * with an AndroidContextSerializer. Because the client constructor checks the serializer, a
 * context saved by an earlier successful login replaces the new one.
 */
package jp.ne.wi2.i2.auth.wispr.client;

import android.content.Context;

import java.util.Map;

import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.client.base.AuthClient;
import jp.ne.wi2.i2.auth.util.AndroidLog;

/**
 * Android用 WISPRClientFactoryクラスです。
 */
public class AndroidWISPrAuthClientFactory extends WISprAuthClientFactory
{
	// Propertyで指定するキー
	/** Property設定項目 - Androidコンテキスト */
	private static final String PROPERTY_KEY_ANDROID_CONTEXT = "android.content.Context";

	/** Property設定項目 - ユーザーエージェント */
	private static final String PROPERTY_KEY_USER_AGENT = "userAgent";

	/** Property設定項目 - 接続タイムアウト */
	private static final String PROPERTY_KEY_CONNECTION_TIMEOUT = "connectionTimeout";

	/** Property設定項目 - ソケットタイムアウト */
	private static final String PROPERTY_KEY_SOCKET_TIMEOUT = "socketTimeout";

	/** Property設定項目 - 対応のSSIDリスト */
	private static final String PROPERTY_KEY_SSID_LIST = "ssidList";

	// Propertyの設定値
	/** Androidコンテキスト */
	private Context context = null;

	/** ユーザーエージェント */
	private String userAgent = "Mozilla/5.0";

	/** 接続タイムアウト[ミリ秒] */
	private Integer connectionTimeoutMillis = AuthClient.DEFAULT_TIMEOUT;

	/** ソケットタイムアウト[ミリ秒] */
	private Integer socketTimeoutMillis = AuthClient.DEFAULT_TIMEOUT;

	/**
	 * コンストラクタ<br/>
	 * 
	 * @param property パラメータ値
	 */
	public AndroidWISPrAuthClientFactory(Map<String, Object> property)
	{
		super();
		// The logger is replaced before initialize runs, so base-factory logging during
		// initialization already goes to the Android log.
		logger = new AndroidLog();

		// The cast happens without a containsKey check; a missing entry leaves context null, and
		// that null is later passed to every AndroidContextSerializer.
		context = (Context) property.get(PROPERTY_KEY_ANDROID_CONTEXT);

		// Each optional key overrides its field default only when present, and its value must
		// already be a String or an Integer or the cast throws ClassCastException; for example, a
		// map holding only connectionTimeout=5000 changes the connection timeout and keeps the
		// default socket timeout and user agent.
		if (property.containsKey(PROPERTY_KEY_USER_AGENT)) userAgent = (String) property.get(PROPERTY_KEY_USER_AGENT);
		if (property.containsKey(PROPERTY_KEY_CONNECTION_TIMEOUT)) connectionTimeoutMillis = (Integer) property.get(PROPERTY_KEY_CONNECTION_TIMEOUT);
		if (property.containsKey(PROPERTY_KEY_SOCKET_TIMEOUT)) socketTimeoutMillis = (Integer) property.get(PROPERTY_KEY_SOCKET_TIMEOUT);

		// With ssidList present, the base factory is initialized from that string; otherwise its
		// no-argument initialize is used.
		if (property.containsKey(PROPERTY_KEY_SSID_LIST) == true)
		{
			initialize((String) property.get(PROPERTY_KEY_SSID_LIST));
		}
		else
		{
			initialize();
		}
	}

	/**
	 * AuthClientインスタンスを生成します。
	 * 
	 * @param ssid SSID
	 * @return AuthClient
	 * @see jp.ne.wi2.i2.auth.client.base.AuthClientFactory#createAuthClient(java.lang.String)
	 */
	@Override
	protected AuthClient<? extends LoginParameter> createAuthClient(String ssid)
	{
		// Serializerのインスタンス生成
		AndroidContextSerializer serializer = new AndroidContextSerializer(ssid, context);

		// A fresh context is made on every call, but the client constructor swaps in the stored
		// one whenever the serializer has one.
		AndroidWISPrHttpContext httpContext = new AndroidWISPrHttpContext();

		return new AndroidContextSerializableWISPrAuthClient(httpContext, userAgent, connectionTimeoutMillis, socketTimeoutMillis, serializer);
	}
}
