/*
 * Maps the JVM default locale, or a language string, onto the lowercase storage tags defined here.
 * The private getLangFromOSLocale is the shared decision point. It returns a tag for English,
 * Korean, Thai, and Chinese in China or Taiwan, and null otherwise, leaving each public caller to
 * pick its own fallback. That fallback is en-us for storage and the raw locale string for logging.
 */
package jp.ne.wi2.psa.common.util;

import java.util.Locale;

/**
 * {@link java.util.Locale Locale}関連のユーティリティクラスです。
 * 
 */
public final class LocaleUtil {
	
	/** ストレージ上で使用する英語タグ */
	public static final String EN_US = "en-us";
	/** ストレージ上で使用する中国語（簡体字）タグ */
	public static final String ZH_CN = "zh-cn";
	/** ストレージ上で使用する中国語（繁体字）タグ */
	public static final String ZH_TW = "zh-tw";
	/** ストレージ上で使用する韓国語タグ */
	public static final String KO = "ko";
	/** ストレージ上で使用するタイ語タグ */
	public static final String TH = "th";
	
	private static final String LANG_EN = Locale.ENGLISH.getLanguage();
	private static final String LANG_ZH = Locale.CHINESE.getLanguage();
	private static final String COUNTRY_CN = Locale.CHINA.getCountry();
	private static final String COUNTRY_TW = Locale.TAIWAN.getCountry();
	

	private LocaleUtil() {
	}

	/**
	 * OS言語コードが英語、中国語（簡体字・繁体字）、タイ語、韓国語でなければ "en-us" を返します。
	 * <p>
	 * JavaのLocaleでの言語コードはISO標準ですが、ストレージ上で必要な言語コードはMIME準拠なので注意。
	 * @return どの言語か
	 */
	public static String getLangWithInvalidLocaleToEnUs() {
		String lang = getLangFromOSLocale(Locale.getDefault());
		// Unsupported locales fall back to en-us. For example, ja_JP gives null and so en-us, and
		// zh_HK does the same because only the CN and TW regions count for Chinese.
		return lang == null ? EN_US : lang;
	}
	
	/**
	 * OSのロケールを取得します。
	 * @return OSロケール（{@link Locale#toString()} の形式）
	 */
	public static String getOSLocale() {
		return Locale.getDefault().toString();
	}

	/**
	 * ログに使用する言語コードを取得します。
	 * <p>
	 * en_USの場合は"en-us"、その他の英語の場合はOSロケールの文字列。
	 * それ以外で対応言語でない場合もOSロケールの文字列を返す。例："ja_JP"。
	 * @return どの言語か
	 */
	public static String getLogLang() {
		Locale locale = Locale.getDefault();
		// Only exactly en_US maps to en-us; another English locale such as en_GB returns its own
		// string, so the helper's English branch is never reached from here.
		if (Locale.US.equals(locale)) {
			return EN_US;
		}
		if (LANG_EN.equals(locale.getLanguage())) {
			return locale.toString();
		}
		String lang = getLangFromOSLocale(locale);
		return lang == null ? locale.toString() : lang;
	}
	
	private static String getLangFromOSLocale(Locale locale) {
		String l = locale.getLanguage();
		if (LANG_EN.equals(l)) {
			return EN_US;
		}
		if (KO.equals(l)) {
			return KO;
		}
		if (TH.equals(l)) {
			return TH;
		}
		String c = locale.getCountry();
		if (LANG_ZH.equals(l)) {
			if (COUNTRY_CN.equals(c)) {
				return ZH_CN;
			}
			if (COUNTRY_TW.equals(c)) {
				return ZH_TW;
			}
		}
		return null;
	}

	/**
	 * Geocoder用ロケールを取得します。
	 * <p>
	 * 韓国語、タイ語、中国語（中国・台湾）の場合はOSロケールを、それ以外の場合は英語のロケールを返す。
	 * @return Geocoder用ロケール
	 */
	public static Locale getLocaleForGeocoder() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (KO.equals(language) || TH.equals(language)) {
			return locale;
		}
		String country = locale.getCountry();
		if (LANG_ZH.equals(language)) {
			if (COUNTRY_CN.equals(country)) {
				return locale;
			}
			if (COUNTRY_TW.equals(country)) {
				return locale;
			}
		}
		// Other languages fall back to English (United States).
		return Locale.US;
	}
	
	/**
	 * 多言語SSID取得に使用する言語タグを、指定された言語文字列から取得します。<br>
	 * @param lang 言語を表す文字列、Locale.toString()で取れる形式なら対応
	 * @return 中国語（簡体字・繁体字）ならその言語タグ、空文字列なら空文字列、それ以外はnull
	 */
	public static String getLanguageSsid(String lang) {
		// Switches on the first two characters, or on the whole string when it is shorter, and
		// matching is case-sensitive, so ZH_CN returns null. Only zh with a CN or TW region in any
		// letter case, or a Hans/Hant script, yields a tag: zh-Hans gives zh-cn, zh_HK gives null.
		switch (lang.length() < 2 ? lang : lang.substring(0, 2)) {
		case "en":
			return null;
		case "ko":
			return null;
		case "zh":
			switch (lang) {
			case "zh_CN":
			case "zh_cN":
			case "zh_Cn":
			case "zh_cn":
			case "zh-CN":
			case "zh-cN":
			case "zh-Cn": 
			case "zh-cn":
			case "zh-Hans":
				return ZH_CN;
			case "zh_TW":
			case "zh_tW":
			case "zh_Tw":
			case "zh_tw":
			case "zh-TW":
			case "zh-tW":
			case "zh-Tw":
			case "zh-tw":
			case "zh-Hant":
				return ZH_TW;
			default:
				return null;
			}
		case "th":
			return null;
		case "":
		// The empty string and the literal text null both return an empty string, which is
		// distinct from the null returned for other languages.
		case "null":
			return "";
		default:
			return null;
		}
	}
	
}
