package jp.ne.wi2.i2.auth.html;

import java.util.HashMap;
import java.util.Map;

import jp.ne.wi2.i2.auth.util.MapUtil;

/**
 * name属性を持つ1つのFORM要素を表すクラス<br>
 * 1つのnameには1つのINPUT要素しか存在しない（2つ以上あれば上書き）
 *
 */
public class Form {
	
	/**
	 * forms[0].actionに対応する定数
	 */
	private static final String ATTRIBUTE_ACTION = "action";
	
	/**
	 * forms[0].methodに対応する定数
	 */
	private static final String ATTRIBUTE_METHOD = "method";
	
	/**
	 * HTTPメソッド（GET）を表す定数
	 */
	private static final String METHOD_GET = "GET";

	/**
	 * HTTPメソッド（POST）を表す定数
	 */
	private static final String METHOD_POST = "POST";

	/**
	 * FORM要素に含まれるinputItemsを保持
	 * 	<br>アクセスキーはinput要素のname属性<br>
	 * 	<br>但し、name属性が無い場合は、id属性を使用<br>
	 * 	<br>但し、id属性も無い場合は、input1・・・という名前のユニークキーが設定される
	 */
	private Map<String, Map<String, String>> inputItemMap;
	
	/**
	 * attributeMap[ATTRIBUTE_ACTION]に対応するアクセッサ
	 */
	private String action = null;
	
	/**
	 * attributeMap[ATTRIBUTE_METHOD]に対応するアクセッサ
	 * 	<br>METHOD_GETとMETHOD_POSTの何れかのみ
	 */
	private String method = null;
	
	/**
	 * FORM要素の属性
	 */
	private Map<String, String> attributeMap = null;
	
	/**
	 * コンストラクタ
	 * @param attributeMap 属性情報
	 * @throws IllegalArgumentException attributeMapがnull、METHOD属性が不正な場合
	 */
	public Form(Map<String, String> attributeMap) {
		// A null map is rejected up front, so every later lookup on attributeMap can assume it
		// exists.
		if(attributeMap == null) throw new IllegalArgumentException();
		
		/**
		 * ACTION属性の取得
		 */
		this.action = MapUtil.getAttributeValue(ATTRIBUTE_ACTION, attributeMap);
		
		/**
		 * METHOD属性の取得・判定
		 */
		String method = MapUtil.getAttributeValue(ATTRIBUTE_METHOD, attributeMap);
		// Matching ignores case, and equalsIgnoreCase on a null method is false, so a form with no
		// method attribute is rejected here instead of defaulting to GET.
		if(METHOD_GET.equalsIgnoreCase(method) || METHOD_POST.equalsIgnoreCase(method) ){
			// Stored upper-cased so getMethod always returns exactly "GET" or "POST", e.g. "post"
			// becomes "POST".
			this.method = method.toUpperCase();
		} else {
			throw new IllegalArgumentException("HTTP MethodにGET or POST以外が指定されました。[method = " + method + "]");
		}

		// The caller's map is kept as is, so later changes to it show through getFormAttribute.
		this.attributeMap = attributeMap;
	}
	
	/**
	 * input要素追加
	 * 	<br>name重複の場合、上書き
	 * @param inputMapKey キー
	 * @param inputItemMap input要素
	 */
	public void addInputItem(String inputMapKey, Map<String, String> inputItemMap) {
		// The map is created on first add; a later setInputItemMap replaces it wholesale, dropping
		// earlier adds.
		if(this.inputItemMap == null) {
			this.inputItemMap = new HashMap<String, Map<String, String>>();
		}
		// A duplicate key replaces the earlier input item, so the last one wins.
		this.inputItemMap.put(inputMapKey, inputItemMap);
	}
	
	/**
	 * 指定されたname属性の属性値を取得<br>
	 * 但し、属性キーの大文字小文字は判別しない<br>
	 * 該当属性値が無い場合、nullを返却
	 * @param name name属性値
	 * @param attribute 属性キー
	 * @return 属性値（該当属性値が無い場合、null）
	 */
	public String getInputItemAttribute(String name, String attribute) {
		if(inputItemMap == null) {
			return null;
		}
		
		// The name lookup is case-sensitive; only the attribute key lookup below ignores case.
		Map<String, String> inputItem = inputItemMap.get(name);
		if(inputItem == null) return null;
		
		return MapUtil.getAttributeValue(attribute, inputItem);
	}
	
	/**
	 * 指定された属性キーの属性値を取得<br>
	 * 但し、属性キーの大文字小文字は判別しない<br>
	 * 該当属性値が無い場合、nullを返却
	 * @param attribute 属性キー
	 * @return 属性値（該当属性値が無い場合、null）
	 */
	public String getFormAttribute(String attribute) {
		if(attributeMap == null) {
			return null;
		}
		
		return MapUtil.getAttributeValue(attribute, attributeMap);
	}

	/**
	 * action属性取得
	 * @return action属性
	 */
	public String getAction() {
		return this.action;
	}

	/**
	 * method属性取得
	 * 	<br>POST or GET（大文字）を返却
	 * @return method属性
	 */
	public String getMethod() {
		return this.method;
	}
	
	/**
	 * input要素設定
	 * @param inputItemMap input要素
	 */
	public void setInputItemMap(Map<String, Map<String, String>> inputItemMap) {
		this.inputItemMap = inputItemMap;
	}

}
