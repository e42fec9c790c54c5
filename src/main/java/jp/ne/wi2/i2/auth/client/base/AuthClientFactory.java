/*
 * Creates and caches one factory implementation for the process. The class name is read from
 * auth.properties under a fixed key and the class is loaded reflectively. A public constructor
 * taking a Map is tried first, and the public no-argument constructor is the fallback. Subclasses
 * implement getAuthClient to hand out AuthClient instances by key.
 */
package jp.ne.wi2.i2.auth.client.base;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Properties;

import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.util.PropertyUtil;

/**
 * 認証処理のインターフェイスを取得する Factory
 */
public abstract class AuthClientFactory {

    /** auth関連のプロパティファイル名 */
	static protected final String PROPERTY_FILE_NANE = "auth.properties";

	/** Factoryクラス名のキー名 */
	private static final String PROPERTY_KEY_AUTHCLIENT_FACTORY_CLASS_NANE = "auth.client.factory.class.name";

	/**
	 * Holds the cached factory shared by every caller. It stays null after a failed creation, so
	 * the next call tries again.
	 */
	private static AuthClientFactory factory = null;

	/**
	 * {@link AuthClient 認証処理インターフェイス}を取得する。
	 * @param props
	 * @return 認証処理に必要な Factory
	 */
	public static final AuthClientFactory getAuthFactory(
			Map<String, Object> props) {
		if (factory == null) {
			// The props reach the new factory only on the creation that succeeds. Calls made after
			// caching ignore their props.
			factory = createAuthFactory(props);
		}
		return factory;
	}

    private static final AuthClientFactory createAuthFactory(Map<String, Object> props) {

		Properties properties = PropertyUtil.getProperties(PROPERTY_FILE_NANE);
		String className = properties
				.getProperty(PROPERTY_KEY_AUTHCLIENT_FACTORY_CLASS_NANE);
		if (className == null) {
			// A missing key leaves the cache null and returns null.
			return null;
		}

		AuthClientFactory res = null;
		try {
			Class<?> classRes = Class.forName(className);
			try {
				// Mapを受け取るコンストラクタがあればそれを優先する
				Constructor<?> cls = classRes.getConstructor(Map.class);
				AuthClientFactory obj = (AuthClientFactory) cls
						.newInstance(props);
				return obj;
			} catch (NoSuchMethodException e) {
				// A missing Map constructor, or one that throws, falls through to the no-argument
				// attempt below.
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			AuthClientFactory obj = (AuthClientFactory) classRes.newInstance();
			res = obj;

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    	// Still null when loading or no-argument instantiation failed.
    	return res;
	}

    /**
     * {@link AuthClient}の取得
     * @param key キーの指定
     * @return 認証クライアント
     */
    @SuppressWarnings("rawtypes")
    public abstract <P extends LoginParameter>
             AuthClient<P> getAuthClient(String key, Class<P> parameterClass);
}
