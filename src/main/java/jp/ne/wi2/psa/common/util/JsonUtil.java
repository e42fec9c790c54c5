/*
 * Static helpers that read typed values out of org.json objects and convert between JSON text,
 * maps, lists and beans with Jackson. The org.json getters share one pattern: a null source, or a
 * key that is absent or JSON null, yields a neutral value (empty string, false, empty object,
 * empty list or map) instead of throwing. Any JSONException is logged under TAG and turned into
 * that same neutral value. The numeric getters and the nested getString all go through the
 * single-key getString, so they inherit its fallbacks. Each Jackson method builds its own
 * ObjectMapper, so no mapper state is shared between calls.
 */
package jp.ne.wi2.psa.common.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ne.wi2.psa.common.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON関連の便利クラス
 * 
 */
public final class JsonUtil {

	/**
	 * Log tag for every warning this class writes: the fully qualified class name.
	 */
	private static final String TAG = JsonUtil.class.getName();

	/**
	 * All members are static; the private constructor keeps the class from being instantiated.
	 */
	private JsonUtil() {
	}

	/**
	 * 文字列からJSONオブジェクトを生成します。
	 * @param _jsonString JSON文字列
	 * @return JSONオブジェクト。変換に失敗した場合は空のJSONオブジェクト
	 */
	public static JSONObject createJSONObject(String _jsonString) {
		// Blank input returns an empty object without parsing, the same result as text that
		// org.json rejects below.
		if (StringUtil.isBlank(_jsonString)) {
			return new JSONObject();
		}
		JSONObject object = null;
		try {
			object = new JSONObject(_jsonString);
		} catch (JSONException e) {
			object = new JSONObject();
		}
		return object;
	}

	/**
	 * マップからJSONオブジェクトを生成します。
	 * @param map マップ
	 * @return JSONオブジェクト。変換に失敗した場合は空のJSONオブジェクト
	 */
	public static JSONObject createJSONObject(Map<String, Object> map) {
		ObjectMapper mapper = new ObjectMapper();
		// Starts as an empty object so that any serialization failure below still returns a usable
		// empty result.
		JSONObject object = new JSONObject();
		try {
			// Jackson writes the map as JSON text, which the String overload then reparses; that
			// overload also turns unparsable text into an empty object.
			String jsonString = mapper.writeValueAsString(map);
			object = createJSONObject(jsonString);
		} catch (JsonGenerationException e) {
			Log.w(TAG, "Json\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
		} catch (JsonMappingException e) {
			Log.w(TAG, "Json\u30de\u30c3\u30d4\u30f3\u30b0\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
		} catch (IOException e) {
			Log.w(TAG, "Json\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
		}
		return object;
	}

	/**
	 * JSONオブジェクトが持つ{@link java.lang.String 文字列}を返します。
	 * @param _source 取得したい文字列の存在するJSONオブジェクト
	 * @param _name 取得する文字列の名前
	 * @return JSONオブジェクトから取得した文字列。これが存在しない場合は空文字列。
	 */
	public static String getString(JSONObject _source, String _name) {
		// isNull is true both for an absent key and for an explicit JSON null, so either case
		// returns an empty string without an exception.
		if (_source == null || _source.isNull(_name)) {
			return "";
		}
		try {
			// A value that org.json cannot return as a string throws JSONException, which is
			// logged and mapped to the empty string.
			return _source.getString(_name);
		} catch (JSONException e) {
			Log.w(TAG, "Json\u30d1\u30fc\u30b9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
			return "";
		}
	}

	/**
	 * JSONオブジェクトが持つ{@link java.lang.Boolean 真偽値}を返します。
	 * @param _source 取得したい値の存在するJSONオブジェクト
	 * @param _name 取得する値の名前
	 * @return JSONオブジェクトから取得した値。これが存在しない場合は false。
	 */
	public static boolean getBoolean(JSONObject _source, String _name) {
		// Absent or null keys read as false; a value that org.json cannot read as a boolean is
		// logged and also reads as false.
		if (_source == null || _source.isNull(_name)) {
			return false;
		}
		try {
			return _source.getBoolean(_name);
		} catch (JSONException e) {
			Log.w(TAG, "Json\u30d1\u30fc\u30b9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
			return false;
		}
	}

	/**
	 * JSONオブジェクトが持つ{@link java.lang.Integer 整数}を返します。
	 * @param _source 取得したい値の存在するJSONオブジェクト
	 * @param _name 取得する値の名前
	 * @return JSONオブジェクトから取得した値。
	 */
	public static int getInt(JSONObject _source, String _name) {
		// The number is parsed from the string form, so a missing key hands NumberUtil.toInt an
		// empty string, and NumberUtil decides the result.
		return NumberUtil.toInt(getString(_source, _name));
	}

	/**
	 * JSONオブジェクトが持つ{@link java.lang.Integer 整数}を返します。
	 * @param _source 取得したい値の存在するJSONオブジェクト
	 * @param _name 取得する値の名前
	 * @param _defaultValue デフォルトの値
	 * @return JSONオブジェクトから取得した値。
	 */
	public static int getInt(JSONObject _source, String _name, int _defaultValue) {
		// Takes the same string route as the two-argument version; the fallback value is applied
		// by NumberUtil.toInt.
		return NumberUtil.toInt(getString(_source, _name),_defaultValue);
	}
	
	/**
	 * 多階層のJSONオブジェクトが持つ{@link java.lang.String 文字列}を返します。
	 * @param _source 取得したい値の存在するJSONオブジェクト
	 * @param _name 取得する値の名前
	 * @return JSONオブジェクトから取得した値。これが存在しない場合は空文字列。
	 */
	public static String getString(JSONObject _source, String... _name) {
		// Walks a key path one level per call: for (obj, "a", "b") it takes getObject(obj, "a")
		// and recurses with ("b"), ending in the single-key getString. A missing level yields an
		// empty object, so the walk carries on and ends in an empty string. A call with exactly
		// one String argument binds to the non-varargs overload, so the length-1 branch is reached
		// only with an explicit array.
		if (_name.length == 0) {
			return "";
		} else if (_name.length == 1) {
			return getString(_source, _name[0]);
		} else {
			return getString(getObject(_source, _name[0]),
					Arrays.copyOfRange(_name, 1, _name.length));
		}
	}
	/**
	 * JSONオブジェクトが持つ{@link java.lang.Long 整数}を返します。
	 * @param _source 取得したい値の存在するJSONオブジェクト
	 * @param _name 取得する値の名前
	 * @param _defaultValue デフォルトの値
	 * @return JSONオブジェクトから取得した値。
	 */
	public static Long getLong(JSONObject _source, String _name, Long _defaultValue) {
		// Reads through the string form, as getInt does; the default is passed on to
		// NumberUtil.toLong.
		return NumberUtil.toLong(getString(_source, _name),_defaultValue);
	}
	/**
	 * JSONオブジェクトが持つ{@link java.lang.Double 数値}を返します。
	 * @param _source 取得したい値の存在するJSONオブジェクト
	 * @param _name 取得する値の名前
	 * @param _defaultValue デフォルトの値
	 * @return JSONオブジェクトから取得した値。
	 */
	public static Double getDouble(JSONObject _source, String _name, Double _defaultValue) {
		return NumberUtil.toDouble(getString(_source, _name),_defaultValue);
	}

	/**
	 * JSONオブジェクトが持つJSONオブジェクトを返します。
	 * @param _source 取得したいJSONオブジェクトが存在するJSONオブジェクト
	 * @param _name 取得するJSONオブジェクト
	 * @return JSONオブジェクトから取得したJSONオブジェクト。これが存在しない場合は空のJSONオブジェクト。
	 */
	public static JSONObject getObject(JSONObject _source, String _name) {
		// A missing, null or non-object value produces a new empty JSONObject, which lets callers
		// chain further lookups without null checks.
		if (_source == null || _source.isNull(_name)) {
			return new JSONObject();
		}
		try {
			return _source.getJSONObject(_name);
		} catch (JSONException e) {
			Log.w(TAG, "Json\u30d1\u30fc\u30b9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
			return new JSONObject();
		}
	}

	/**
	 * JSONオブジェクトが持つ文字列リストを返します。
	 * @param _source 取得したい値の存在するJSONオブジェクト
	 * @param _name 取得するリストの名前
	 * @return JSONオブジェクトから取得した値のリスト。これが存在しない場合は空のリスト。
	 */
	public static List<String> getStringList(JSONObject _source, String _name) {
		List<String> list = new ArrayList<String>();
		// The list is created first so that every early exit returns the same empty, mutable list.
		if (_source == null || _source.isNull(_name)) {
			return list;
		}
		JSONArray array = null;
		try {
			// A value under the key that is not an array is logged and gives the empty list.
			array = _source.getJSONArray(_name);
		} catch (JSONException e) {
			Log.w(TAG, "Json\u30d1\u30fc\u30b9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
			return list;
		}
		for (int counter = 0; counter < array.length(); counter++) {
			try {
				// An element that org.json cannot return as a string is replaced by an empty
				// string, so the result keeps the array's length and positions. For example, a
				// 3-element array with a bad middle element gives ["x", "", "z"].
				list.add(array.getString(counter));
			} catch (JSONException e) {
				Log.w(TAG, "Json\u30d1\u30fc\u30b9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
				list.add("");
			}
		}
		return list;
	}

	/**
	 * JSONオブジェクトが持つ文字列マップの取得結果を返します。
	 * @param _source 取得したいマップが存在するJSONオブジェクト
	 * @param _name 取得するマップの名前
	 * @return JSONオブジェクトから取得したマップ。これが存在しない場合は空のマップ。
	 */
	public static Map<String, String> getStringMap(JSONObject _source, String _name) {
		Map<String, String> map = new HashMap<String, String>();
		if (_source == null || _source.isNull(_name)) {
			return map;
		}
		JSONObject object = null;
		try {
			// A value under the key that is not an object is logged and gives the empty map.
			object = _source.getJSONObject(_name);
		} catch (JSONException e) {
			Log.w(TAG, "Json\u30d1\u30fc\u30b9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
			return map;
		}
		Iterator<String> itr = object.keys();

		while (itr.hasNext()) {
			try {
				String key = itr.next();
				// When a value fails, the entry is stored under the empty key with an empty value,
				// so several failures leave a single such entry.
				map.put(key, object.getString(key));
			} catch (JSONException e) {
				Log.w(TAG, "Json\u30d1\u30fc\u30b9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
				map.put("", "");
			}
		}
		return map;
	}

	/**
	 * JSONオブジェクトが持つJSONオブジェクトリストを返します。
	 * @param _source 取得したいリストの存在するJSONオブジェクト
	 * @param _name 取得するリストの名前
	 * @return JSONオブジェクトから取得したリスト。これが存在しない場合は空のリスト。
	 */
	public static List<JSONObject> getObjectList(JSONObject _source, String _name) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (_source == null || _source.isNull(_name)) {
			return list;
		}
		JSONArray array = null;
		try {
			array = _source.getJSONArray(_name);
		} catch (JSONException e) {
			Log.w(TAG, "Json\u30d1\u30fc\u30b9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
			return list;
		}
		for (int counter = 0; counter < array.length(); counter++) {
			try {
				// Elements that are not objects become empty JSONObjects, which keeps the
				// positions aligned with the source array.
				list.add(array.getJSONObject(counter));
			} catch (JSONException e) {
				Log.w(TAG, "Json\u30d1\u30fc\u30b9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
				list.add(new JSONObject());
			}
		}
		return list;
	}

	/**
	 * JSONオブジェクトのキーを全て取得します
	 * @param _source 変換対象のJSON
	 * @return JSONオブジェクトのキーのリスト
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getKeys(JSONObject _source) {
		List<String> keys = new ArrayList<String>();
		// Copies the key iterator into a list, in whatever order keys() yields them.
		for (Iterator<String> it = _source.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}

	/**
	 * JSONオブジェクトに値を設定します
	 * @param _object 変換対象のJSON
	 * @param key 設定するキー
	 * @param value 設定する値
	 */
	public static void setValue(JSONObject _object, String key, Object value){
		try {
			// A JSONException from put is swallowed, so the caller gets no signal of the failure.
			_object.put(key, value);
		} catch (JSONException e) {
			//何もしない
		}
	}
	
	/**
	 * JSON文字列からList<String>を生成します。
	 * @param jsonString JSON文字列
	 * @return List<String>。変換に失敗した場合は空のList<String>
	 */
	public static List<String> readStringListValue(String jsonString) {
		ObjectMapper objectMapper = new ObjectMapper();
		List<String> retList = new ArrayList<String>();
		// Null input returns the empty list without calling Jackson.
		if (jsonString == null) {
			return retList;
		}
		List<?> tmpList = null;
		try {
			// Jackson reads an untyped ArrayList, so elements keep their JSON types (numbers stay
			// numbers), and the unchecked cast does not convert them to String. A parse failure
			// keeps the empty list.
			tmpList = objectMapper.readValue(jsonString, ArrayList.class);
			retList = (List<String>) tmpList;
		} catch (IOException e) {
			Log.w(TAG, "Json\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
		}
		return retList;
	}

	/**
	 * JSON配列文字列からList<LinkedHashMap>を生成します。
	 * @param jsonString JSON文字列
	 * @return List<LinkedHashMap>。変換に失敗した場合は空のList
	 */
	public static List<LinkedHashMap> readStringListValueForJSONArray(String jsonString) {
		ObjectMapper objectMapper = new ObjectMapper();
		List<LinkedHashMap> retList = new ArrayList<LinkedHashMap>();
		if (jsonString == null) {
			return retList;
		}
		List<?> tmpList = null;
		try {
			// Untyped reading turns each JSON object element into a LinkedHashMap, which is the
			// element type this method declares. A parse failure keeps the empty list.
			tmpList = objectMapper.readValue(jsonString, ArrayList.class);
			retList = (List<LinkedHashMap>) tmpList;
		} catch (IOException e) {
			Log.w(TAG, "Json\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
		}
		return retList;
	}


	/**
	 * JSON文字列からMapを生成します。
	 * @param jsonString JSON文字列
	 * @return Map。変換に失敗した場合は空のMap
	 */
	public static Map<String, Object> readMapValue(String jsonString) {
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String, Object> map = new HashMap<String, Object>();
		if (jsonString == null) {
			return map;
		}
		try {
			// Reads the top level into a HashMap; nested objects and arrays come back as Jackson's
			// untyped maps and lists. A parse failure leaves the empty map created above.
			map = objectMapper.readValue(jsonString, HashMap.class);
		} catch (IOException e) {
			Log.w(TAG, "Json\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
		}
		return map;
	}

	/**
	 * Jsonデータ(String型)からMap<String,String>に変換します。
	 * @param pJson Jsonデータ(String型)
	 * @return Jsonデータの中身
	 */
	public static Map<String, String> jsonStringToMap(String pJson) {
		ObjectMapper obj = new ObjectMapper();
		Map<String, String> map = new HashMap<String, String>();
		try {
			// The anonymous TypeReference keeps the generic Map<String, String> type, so Jackson
			// binds each value as a String. Input that Jackson cannot bind logs a warning and
			// returns the empty map.
			map = obj.readValue(pJson, new TypeReference<Map<String, String>>() {
			});
		} catch (IOException e) {
			Log.w(TAG, "Json\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
		}
		return map;
	}

	/**
	 * Jsonデータ(String型)からMap<String, Integer>に変換します。
	 * @param pJson Jsonデータ(String型)
	 * @return Jsonデータの中身
	 */
	public static Map<String, Integer> jsonStringToMapWithIntValue(String pJson) {
		
		Map<String, Integer> map = new HashMap<String, Integer>();
	
		// Input rejected by StringUtil.isNotBlank skips parsing and returns the empty map.
		if (StringUtil.isNotBlank(pJson)) {

			ObjectMapper obj = new ObjectMapper();

			try {
				// Each value must bind as an Integer, e.g. {"a":1} gives a=1; on failure the empty
				// map is returned.
				map = obj.readValue(pJson, new TypeReference<Map<String, Integer>>() {});
			} catch (IOException e) {
				Log.w(TAG, "Json\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
			}
		}

		return map;
	}

	/**
	 * Jsonデータ(String型)からMap<String, String>に変換します。
	 * @param pJson Jsonデータ(String型)
	 * @return Jsonデータの中身
	 */
	public static Map<String, String> jsonStringToMapWithStringValue(String pJson) {
		
		Map<String, String> map = new HashMap<String, String>();
	
		if (StringUtil.isNotBlank(pJson)) {

			ObjectMapper obj = new ObjectMapper();

			try {
				// Same flow as the Integer variant, but each value is bound as a String.
				map = obj.readValue(pJson, new TypeReference<Map<String, String>>() {});
			} catch (IOException e) {
				Log.w(TAG, "Json\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
			}
		}

		return map;
	}

	/**
	 * OBJECTをJSON文字列に変換する
	 * @param obj 変換対象のOBJECT
	 * @return JSON文字列
	 */
	public static String objToJsonString(Object obj) {
		String retStr = "";
		
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// On failure the empty string is returned; Jackson writes a null argument as the text
			// null.
			retStr = objectMapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			Log.w(TAG, "Json\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
		}
		
		return retStr;
	}
	

	/**
	 * OBJECTをJSON文字列に変換する(null項目は無視する)
	 * @param obj 変換対象のOBJECT
	 * @return JSON文字列
	 */
	public static String objToJsonStringNonNull(Object obj) {
		String retStr = "";
		
		ObjectMapper objectMapper = new ObjectMapper();
		// NON_NULL omits properties whose value is null, e.g. a bean with name null and id 1
		// serializes as {"id":1}.
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		try {
			retStr = objectMapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			Log.w(TAG, "Json\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
		}
		
		return retStr;
	}


	/**
	 * 指定されたリストのJSON文字列からを各要素をBeanに変換してリストに格納する
	 * @param cls Beanのクラス
	 * @param jsonStirng JSON文字列
	 * @return 各要素を格納したリスト
	 */
	public static <E> List<E> jsonStringToListEntity(Class<E> cls, String jsonStirng) {
		ObjectMapper om = new ObjectMapper();
		List<E> retList = null;

		try {
			if (jsonStirng != null) {
				// constructCollectionType builds the List<E> type at run time, so each element is
				// bound to cls rather than to a map.
				retList = om.readValue(jsonStirng, TypeFactory.defaultInstance().constructCollectionType(List.class, cls));
			} else {
				// Null input is logged and answered with an empty list.
				Log.w(TAG, "\u5909\u63db\u5143\u306eJson\u6587\u5b57\u5217\u304c\u5b58\u5728\u3057\u307e\u305b\u3093\u3002");
				retList = new ArrayList<E>();
			}

		} catch (IOException e) {
			Log.w(TAG, "Json\u5909\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e);
			// A parse or binding failure also gives an empty list.
			retList = new ArrayList<E>();
		}

		return retList;
	}

}
