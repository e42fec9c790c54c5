package jp.ne.wi2.i2.auth.util;

import java.util.Map;
import java.util.Set;

/**
 * Map用Utilityクラス<br>
 * staticのみ
 */
public class MapUtil {

	/**
	 * コンストラクタ
	 */
	private MapUtil(){}

	/**
	 * Mapの中から指定されたキーの属性値を取得<br>
	 * 大文字小文字は区別しない
	 * @param keyName 属性キー
	 * @param map 属性Map
	 * @return 属性値（該当属性値が無い場合、null）
	 * @throws IllegalArgumentException 属性キー名・属性Mapのいずれかがnullの場合
	 */
	public static String getAttributeValue(String keyName, Map<String, String> map) {
		if(keyName == null || map == null) throw new IllegalArgumentException();

		Set<String> keySet = map.keySet();
		for(String key : keySet) {
			// Linear scan so keys match ignoring case; with several keys differing only in case,
			// HashMap order decides which wins.
			if(keyName.equalsIgnoreCase(key)) {
				return map.get(key);
			}
		}

		return null;
	}
}
