package jp.ne.wi2.i2.auth.html.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.wi2.i2.auth.html.Form;
import jp.ne.wi2.i2.auth.util.TagUtil;

/**
 * HTML中のFORM要素に関するUtilityクラス<br>
 * staticのみのUtilityクラス
 */
public class FormUtil {

	/**
	 * FORM要素開始タグ
	 */
	private static final String HTML_FORM_START = "<form ";

	/**
	 * FORM要素終了タグ
	 */
	private static final String HTML_FORM_END = "</form>";
	
	/**
	 * FORM要素属性・本文を抜き出す正規表現
	 */
	private static final String HTML_FORM_ATTRIBUTE_AND_BODY = HTML_FORM_START + "(.*?)>(.*?)" + HTML_FORM_END;

	/**
	 * コンストラクタ
	 */
	private FormUtil(){}

	/**
	 * formタグのHTMLからforms[0]のForm要素を解析し、<br>
	 * Formオブジェクトを返却する。<br>
	 * name属性等で、nameで重複がある場合は、上書きをする。
	 * @param html formタグ(開始タグ～終了タグ）のHTML
	 * @return Form本体。解析できなかった場合、null
	 */
	public static final Form parseForm(String html) {
		// Null input gives null, the same result as HTML with no form.
		if(html == null) return null;

		/** コメントを取り除く */
		String filterdHtml = TagUtil.eraseComment(html);

		// Stays null when no form tag matches, which is the "could not parse" result.
		Form form = null;

		/**
		 * Form属性とInput要素の取得
		 */
		Pattern pattern = Pattern.compile(HTML_FORM_ATTRIBUTE_AND_BODY, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(filterdHtml);
		// Only the first form is parsed; the reluctant groups stop at the first "</form>", so
		// nested or later forms are ignored.
		if(matcher.find()) {
			Map<String, String> attributeMap = TagUtil.parseAttributes(matcher.group(1));
			// The constructor throws IllegalArgumentException when the form's method is missing or not GET/POST;
			// such a form cannot be parsed, so null is returned.
			try {
				form = new Form(attributeMap);
			} catch (IllegalArgumentException e) {
				return null;
			}
			form.setInputItemMap(TagUtil.parseElements("input", matcher.group(2)));
		}

		return form;
	}

}
