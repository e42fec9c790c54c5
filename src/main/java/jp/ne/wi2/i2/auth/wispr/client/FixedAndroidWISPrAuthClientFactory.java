/*
 * Builds Android WISPr authentication clients, one per SSID, from a property map holding the
 * Android context, optional user agent, timeouts and SSID list. The constructor stores these
 * settings and then calls the inherited initialize, which calls createAuthClient back for each
 * SSID. Each client gets its own serializer bound to its SSID and context, and its own HTTP
 * context chosen from the optional initial-access and logoff URLs.
 */
package jp.ne.wi2.i2.auth.wispr.client;

import android.content.Context;

import java.util.Map;

import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.client.base.AuthClient;
import jp.ne.wi2.i2.auth.util.AndroidLog;
import jp.ne.wi2.psa.common.util.StringUtil;

public class FixedAndroidWISPrAuthClientFactory extends WISprAuthClientFactory {

	public static final String PROPERTY_KEY_ANDROID_CONTEXT = "android.content.Context";
	public static final String PROPERTY_KEY_SSID_LIST = "ssidList";
	public static final String PROPERTY_KEY_USER_AGENT = "userAgent";
	public static final String PROPERTY_KEY_CONNECTION_TIMEOUT = "connectionTimeout";
	public static final String PROPERTY_KEY_SOCKET_TIMEOUT = "socketTimeout";
	
	private Context context = null;
	/**
	 * Defaults used when the property map has no matching key.
	 */
	private String userAgent = "Mozilla/5.0";
	private String initialAccessUrl = null;
	private String logoffUrl = null;
	private Integer connectionTimeoutMillis = AuthClient.DEFAULT_TIMEOUT;
	private Integer socketTimeoutMillis = AuthClient.DEFAULT_TIMEOUT;

	public FixedAndroidWISPrAuthClientFactory(Map<String, Object> properties) {
		this(properties, null);
	}

	public FixedAndroidWISPrAuthClientFactory(Map<String, Object> properties, String initialAccessUrl) {
		this(properties, initialAccessUrl, null);
	}

	/**
	 * Every field must be set before initialize runs, because initialize calls createAuthClient,
	 * which reads them; moving the assignments after it would build clients with defaults or
	 * nulls.
	 */
	public FixedAndroidWISPrAuthClientFactory(Map<String, Object> properties, String initialAccessUrl, String logoffUrl) {
		this.initialAccessUrl = initialAccessUrl;
		this.logoffUrl = logoffUrl;
		this.logger = new AndroidLog();
		// A missing context key leaves context null; a value of the wrong type throws
		// ClassCastException here.
		this.context = (Context) properties.get(PROPERTY_KEY_ANDROID_CONTEXT);
		if (properties.containsKey(PROPERTY_KEY_USER_AGENT)) {
			this.userAgent = (String) properties.get(PROPERTY_KEY_USER_AGENT);
		}
		if (properties.containsKey(PROPERTY_KEY_CONNECTION_TIMEOUT)) {
			this.connectionTimeoutMillis = (Integer) properties.get(PROPERTY_KEY_CONNECTION_TIMEOUT);
		}
		if (properties.containsKey(PROPERTY_KEY_SOCKET_TIMEOUT)) {
			this.socketTimeoutMillis = (Integer) properties.get(PROPERTY_KEY_SOCKET_TIMEOUT);
		}
		// An SSID list in the map takes priority over the one read from the properties file by the
		// no-argument initialize.
		if (properties.containsKey(PROPERTY_KEY_SSID_LIST)) {
			initialize((String) properties.get(PROPERTY_KEY_SSID_LIST));
		} else {
			initialize();
		}
	}

	@Override
	protected AuthClient<? extends LoginParameter> createAuthClient(String ssid) {
		AndroidContextSerializer serializer = new AndroidContextSerializer(ssid, context);
		AndroidWISPrHttpContext httpContext;
		// Picks the HTTP context: both URLs when both are non-blank, only the initial URL when the
		// logoff URL is blank, otherwise the context's own default initial page.
		if (StringUtil.isNotBlank(initialAccessUrl) && StringUtil.isNotBlank(logoffUrl)) {
			httpContext = new AndroidWISPrHttpContext(initialAccessUrl, logoffUrl);
		} else if (StringUtil.isNotBlank(initialAccessUrl)) {
			httpContext = new AndroidWISPrHttpContext(initialAccessUrl);
		} else {
			httpContext = new AndroidWISPrHttpContext();
		}
		
		return new AndroidContextSerializableWISPrAuthClient(httpContext, userAgent, connectionTimeoutMillis, socketTimeoutMillis, serializer);
	}
}
