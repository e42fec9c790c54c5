/*
 * Regex-based helpers that strip comments and line breaks from HTML and pull out elements and
 * their attributes. parseElements finds each opening tag of a given name and passes its attribute
 * text to parseAttributes. It stores the resulting map under the element's name attribute, falling
 * back to its id and then to a generated key. Key lookups go through MapUtil, so attribute names
 * match regardless of case. Patterns are compiled again on every call.
 */
package jp.ne.wi2.i2.auth.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML中のタグ（汎用）に関するUtility<br>
 * staticのみ<br>
 * TODO：タグ単位で分離は面倒だったので、一旦は汎用としてまとめる<br>
 * （HTMLParser使う場合も有り）
 * 
 *
 */
public class TagUtil {
	
	/** HTMLLコメント終了タグ */
	private static final String TAG_COMMENT_END = "-->";

	/** HTMLコメント開始タグ */
	private static final String TAG_COMMENT_START = "<!--";
	
	/** 要素を抜き出す正規表現 */
	private static final String OTHER_TAG_ATTRIBUTE = "<%s (.*?)/?>";
	
	/** IDの属性名 */
	private static final String TAG_ATTRIBUTE_ID = "id";
	
	/** 属性を抜き出す正規表現 */
	private static final String TAG_ATTRIBUTE = "(.*?)= *(\\\".*?\\\"|'.*?'|[a-zA-Z0-9\\._:\\?=&/%\\-]*)";
	
	/** Elementのname属性名 */
	private static final String TAG_ATTRIBUTE_NAME = "name";
	
	/** コンストラクタ */
	private TagUtil() {}
	
	/**
	 * HTMLのコメントを削除<br>
	 * 正規表現を使わず自前で実装
	 * @param html 対象のHTML文字列
	 * @return コメントを取り除かれたHTML
	 */
	public static final String eraseComment(String html) {
		// null input is returned unchanged.
		if (html == null) return null;
		
		StringBuilder builder = new StringBuilder(html);

		int start = 0;
		int end = 0;
		// Each pass deletes the first comment, from its opener through the end of its closer, and
		// then searches again from the start; for example "a<!--x-->b" becomes "ab".
		while((start = builder.indexOf(TAG_COMMENT_START)) >= 0) {
			end = builder.indexOf(TAG_COMMENT_END, start);
			// An unclosed comment ends the loop, and everything from its opener onward is kept as
			// is.
			if(end < 0) return builder.toString();
			
			builder = builder.delete(start, end + TAG_COMMENT_END.length());
		}
		
		return builder.toString();
	}
	
	/**
	 * 改行・復改行を取り除く
	 * @param html 対象のHTML文字列
	 * @return 改行・復改行を取り除かれたHTML
	 */
	public static final String eraseNonDisplayChars(String html) {
		if (html == null) return null;
		
		// Only CR and LF are removed; spaces and tabs remain.
		return html.replaceAll("[\r\n]", "");
	}
	
	/**
	 * 指定されたタグ名の要素を解析し、Mapを返却
	 * （戻り値はMap<bodyKey, Map<属性キー, 属性値>>）
	 * @param tagName 対象のタグ名
	 * @param html 各要素のHTML
	 * @return 要素のMap
	 */
	public static final Map<String, Map<String, String>> parseElements(String tagName, String html) {
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		
		// For "input" this gives "<input (.*?)/?>". The space after the tag name means a tag with
		// no attributes, such as "<input>", is not matched. Group 1 stops at the first ">", with a
		// trailing "/" left out of the group.
		String tagStr = String.format(OTHER_TAG_ATTRIBUTE, tagName);
		
		Pattern pattern = Pattern.compile(tagStr, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(html);
		
		String key = null;
		while(matcher.find()) {
			
			/** Element属性のMapを取得 */
			Map<String, String> attributeMap = parseAttributes(matcher.group(1));
			
			/** map[key]＝Element属性 とする*/
			key = MapUtil.getAttributeValue(TAG_ATTRIBUTE_NAME, attributeMap);
			if(key == null) {
				key = MapUtil.getAttributeValue(TAG_ATTRIBUTE_ID, attributeMap);
				if(key == null) {
					// The generated key is the tag name plus the number of entries stored so far
					// plus one; a nameless element found after two stored entries becomes
					// "input3".
					key = tagName + (map.size() + 1);
				}
			}
			// When two elements share a key, the later one overwrites the earlier.
			map.put(key, attributeMap);
		}
		return map;
	}
	
	/**
	 * 要素の属性をMapに変換して返却
	 * キーは前後の空白を除去し、値はただのString（クォーテーションは無し）
	 * @param attributeStr 属性値が入っているString
	 * @return <属性キー、属性値>のMap
	 */
	public static final Map<String, String> parseAttributes(String attributeStr){
		Map<String, String> map = new HashMap<String, String>();
		
		// Group 1 is the text up to "=". Group 2 is the value: double-quoted, single-quoted, or
		// bare letters, digits and the characters . _ : ? = & / % -.
		Pattern pattern = Pattern.compile(TAG_ATTRIBUTE, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(attributeStr);
		
		String key = null;
		String value = null;
		while(matcher.find()) {
			// Group 1 carries any leading spaces left after the previous match, which is why the
			// key is trimmed below; for example ' type="text" name=a' gives type→text and name→a.
			key = matcher.group(1);
			value = matcher.group(2);
			
			/**
			 * 値についているダブルクォーテーション等の記号を省略
			 */
			if(value != null && value.length() != 0 && 
					(value.charAt(0) == '\"' || value.charAt(0) == '\'')) {
				// Drops the first and last characters, which the regex guarantees are the matching
				// quotes.
				value = value.substring(1, value.length() - 1);
			}
			
			map.put(key.trim(), value);
		}
		
		// An attribute string with no "=" yields an empty map.
		return map;
	}
	
}
