/*
 * Loads Properties from a classpath resource or from a file path and caches each one in a single
 * static map, shared by both getters and keyed by the requested name. A repeat request for a
 * cached name returns that same object without reading the source again. The map is created lazily
 * on first use, and createProperties is the only synchronized method.
 */
package jp.ne.wi2.i2.auth.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Propertiesに関するUtilクラス
 */
public final class PropertyUtil {

	/**
	 * ロード済みのProperties
	 */
	private static Map<String, Properties> map;

	/**
	 *　コンストラクタ
	 */
	private PropertyUtil() {}

	/**
	 * プロパティを取得する。
	 * @param propName プロパティ名
	 * @return Properties オブジェクト
	 */
	public static Properties getProperties(String propName) {
		// Propertiesが未インスタンス化の場合
		if(map == null) {
			// On the very first call nothing can be cached yet, so control falls through to the
			// load below.
			map = new HashMap<String, Properties>();

		// 既に対象のプロパティをロードしていた場合：キャッシュからの返却
		} else if(map.containsKey(propName)) {
			return map.get(propName);
		}
		// A missing resource yields a null stream, which createProperties handles.
		InputStream inS = ResourceUtil.getResourceStream(propName);

		return createProperties(propName, inS);
	}

	/**
	 * プロパティを取得する　ファイルパスから取得 Propertiesのキー=ファイル名
	 * @param propName ファイルパス　
	 * @return Properties　オブジェクト
	 */
	public static Properties getPropertiesFilePath(String propName) {
		// Propertiesが未インスタンス化の場合
		if(map == null) {
			map = new HashMap<String, Properties>();
		}

		if(map.containsKey(propName)) {
			return map.get(propName);
		}
		InputStream inS = ResourceUtil.getResourceFileStream(propName);

		return createProperties(propName, inS);
	}

	private static synchronized Properties createProperties(String fileName,
			InputStream inS) {
		Properties prop = new Properties();

		// A missing source returns an empty Properties that is not cached, so a later call will
		// try to load it again.
		if (inS == null) {
			return prop;
		}

		try {
			// An IOException while loading is ignored, and whatever was read up to that point is
			// still cached and returned.
			prop.load(inS);
		} catch (IOException e) {
			// do nothing.
		} finally {
			try {
				inS.close();
			} catch (IOException e) {
				// do nothing
			}
		}
		// Classpath names and file paths share one key space in the cache.
		map.put(fileName, prop); //キャッシュする

		return prop;
	}
}
