/*
 * Hands out AuthClient instances from a map by lowercased key. It remembers the last client
 * returned, so it can warn when a new lookup happens while that client still needs a logoff.
 */
package jp.ne.wi2.i2.auth.client.base;

import java.util.HashMap;
import java.util.Map;

import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.util.DefaultLog;
import jp.ne.wi2.i2.auth.util.Log;

/**
 * 抽象型{@link AuthClientFactory}の実装例
 */
public class DefaultAuthFactory extends AuthClientFactory {
	public Map<String, AuthClient<? extends LoginParameter>> clientMap;
	public AuthClient<? extends LoginParameter> activeClient;
	protected Log logger;

	/**
	 * AuthClientのMapを指定するコンストラクタ
	 *
	 * @param map
	 *            {@link AuthClient}のMap
	 */
	public DefaultAuthFactory(
			Map<String, AuthClient<? extends LoginParameter>> map) {
		// The given map is stored as is. Its keys must be lowercase to be found, because lookups
		// lowercase the key.
		this.clientMap = map;
		this.logger = new DefaultLog();
	}

   /**
	* コンストラクタ(プロパティファイルは見ない)
	*/
	public DefaultAuthFactory() {
		this(new HashMap<String, AuthClient<? extends LoginParameter>>());
	}

    /* (非 Javadoc)
     * @see jp.ne.wi2.i2.auth.client.base.AuthClientFactory#getAuthClient(java.lang.String, java.lang.Class)
     */
    @SuppressWarnings("rawtypes")
    public synchronized <P extends LoginParameter>
	AuthClient<P> getAuthClient(String key,
			Class<P> parameterClass) {
		if (key == null) {
			return null;
		}
		// For example, "Foo" and "FOO" both look up "foo".
		String lowerKey = key.toLowerCase();

		// ログオフが必要な状態でログオフせずにログイン処理が行われるのはおかしいのでワーニングを出す。
		if (activeClient != null && activeClient.nessesaryLogoff()) {
			// This only warns, and the lookup still goes ahead.
			logger.warn("ログオフをサポートしている認証先でしたが、ログオフされていない状態で次のSSID取得が行われました。");
		}
		AuthClient res = clientMap.get(lowerKey);
		// Replaced even on a miss. A miss therefore clears the active client, and no warning
		// follows on the next lookup.
		activeClient = res;
		if (res == null) {
			return null;
		}
		return res;
	}
}
