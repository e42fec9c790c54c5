/*
 * Converts between JSON text and beans, maps and lists through one shared ObjectMapper, configured
 * once to omit null properties. The parsing methods return null for blank or invalid input. The
 * writing methods return an empty string for null input or on failure.
 */
package jp.ne.wi2.psa.common.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * マッピング関連の便利クラス
 * 
 */
public final class MappingUtil {

	private MappingUtil() {
	}
	
	/**
	 * Kept as a constant so the generic List<Object> target type is built once and reused by
	 * transformJsonToList.
	 */
	private static final TypeReference<List<Object>> TYPES = new TypeReference<List<Object>>() {
	    };

	private static final ObjectMapper MAPPER = new ObjectMapper();
	
	static {
		// Static initializers run in textual order, so MAPPER already exists here; it is
		// configured once, before any use, because every method shares it.
		MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}
	
	/**
	 * Jsonデータ(String型)からOBJECTに変換します。
	 * @param pJson Jsonデータ(String型)
	 * @param valueType 変換先のクラス
	 * @return Jsonデータの中身
	 */
	public static <T> T transformJsonToBean(String pJson, Class<T> valueType) {
		T result = null;
		
		if (StringUtil.isBlank(pJson)) {
			return null;
		}
		
		try {
			// Invalid JSON or a binding failure is swallowed and leaves result null, so callers
			// must handle null here as well as for blank input.
			result = MAPPER.readValue(pJson, valueType);
		} catch (IOException e) {
			//JSONの内容が不正の場合nullを返却
		}
		return result;
	}
	/**
	 * MAPデータからJSONに変換します。
	 * @param map MAPデータ
	 * @return JSONの内容
	 */
	public static String transformMapToJson(Map<String, Object> map) {
		String retStr = "";
		if (map == null) {
			return retStr;
		}
		try {
			retStr = MAPPER.writeValueAsString(map);
		} catch (JsonProcessingException e) {
			//空文字を返却
		}
		return retStr;
	}

	/**
	 * MapのデータをBeanにセットします。
	 * @param map Map
	 * @param cls Bean
	 * @return  MapのデータからセットしたBean
	 */
	public static <T> T transformMapToBean(Map<String, Object> map, Class<T> cls) {
		// Unlike the other methods, nothing is caught here, so a conversion failure propagates as
		// Jackson's IllegalArgumentException.
		return MAPPER.convertValue(map, cls);
	}

	public static String transformBeanToJson(Object obj) {
		String retStr = "";
		if (obj == null) {
			return retStr;
		}
		try {
			// writer() carries the mapper's configuration, so NON_NULL still applies.
			retStr = MAPPER.writer().writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			//空文字列を返却
		}
		return retStr;
	}

	public static List<Object> transformJsonToList(String pJson) {
		List<Object> result = null;
		if (StringUtil.isBlank(pJson)) {
			return null;
		}
		try {
			result = MAPPER.readValue(pJson, TYPES);
		} catch (IOException e) {
			//JSONの内容が不正の場合nullを返却
		}
		return result;
	}
	
	/**
	 * ListデータをJSONに変換します。.
	 * @param list Listデータ
	 * @return JSONの内容
	 */
	public static String transformListToJson(List<?> list) {
		String retStr = "";
		if (list == null) {
			return retStr;
		}
		try {
			retStr = MAPPER.writeValueAsString(list);
		} catch (JsonProcessingException e) {
			//空文字を返却
		}
		return retStr;
	}
}
