/*
 * Base factory that splits a comma-separated SSID list, lower-cases each entry and stores one
 * client per SSID in clientMap, with the client built by the subclass's createAuthClient.
 */
package jp.ne.wi2.i2.auth.wispr.client;

import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.client.base.AuthClient;
import jp.ne.wi2.i2.auth.client.base.DefaultAuthFactory;
import jp.ne.wi2.i2.auth.util.PropertyUtil;

public abstract class WISprAuthClientFactory extends DefaultAuthFactory {

	private static final String PROPERTY_KEY_SSID_LIST = "auth.client.wispr.ssid";
	
	protected void initialize() {
		initialize(PropertyUtil.getProperties("auth.properties").getProperty(PROPERTY_KEY_SSID_LIST));
	}

	protected void initialize(String ssidValue){
		// "A,b" yields keys "a" and "b"; entries are not trimmed, so " b" keeps its space.
		String[] ssids = ssidValue.split(",");
		for (String ssid : ssids) {
			ssid = ssid.toLowerCase();
			AuthClient<? extends LoginParameter> client = createAuthClient(ssid);
			clientMap.put(ssid, client);
		}
	}
	
	protected abstract AuthClient<? extends LoginParameter> createAuthClient(String ssid);
}
