/*
 * Extracts a WISPr gateway message, embedded in an HTML page or sent on its own, and maps it onto
 * bean objects. parseHtml cuts out the first WISPAccessGatewayParam element, and a whole-element
 * regex finds its single child element. createBaseMessageType then picks a per-type builder from
 * that child's name. Each builder scans the child's body with a lazy tag regex, taking one flat
 * <Name>value</Name> pair per match, and copies the value into a setter; numeric fields go through
 * Integer.parseInt. Input with no gateway element yields null, while unknown child names, unknown
 * fields and mismatched start and end tags raise IllegalStateException.
 */
package jp.ne.wi2.i2.auth.wispr.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.wi2.i2.auth.util.TagUtil;
import jp.ne.wi2.i2.auth.wispr.bean.AbortLoginReplyType;
import jp.ne.wi2.i2.auth.wispr.bean.AuthenticationPollReplyType;
import jp.ne.wi2.i2.auth.wispr.bean.AuthenticationReplyType;
import jp.ne.wi2.i2.auth.wispr.bean.BaseMessageType;
import jp.ne.wi2.i2.auth.wispr.bean.LogoffReplyType;
import jp.ne.wi2.i2.auth.wispr.bean.ProxyType;
import jp.ne.wi2.i2.auth.wispr.bean.RedirectType;
import jp.ne.wi2.i2.auth.wispr.bean.WISPAccesssGatewayParam;

/**
 * WISPr認証ユーティリティクラスです。
 */
public final class WISPrUtil {

	/**
	 * WISPr開始タグの正規表現です。
	 */
	private static final String REGEX_WISPR_TAG_START = "<WISPAccessGatewayParam.*?";

	/**
	 * WISPrのボディ終了タグ正規表現です。WISPr開始タグの正規表現と結合して使用します。
	 */
	private static final String REGEX_WISPR_TAG_END = ".*?</WISPAccessGatewayParam>";

	/**
	 * タグとボディの正規表現です。<BR>
	 * 開始・終了タグのグループと本文のグループを取得できます。<BR>
	 * コンパイル済みパターンであるPatternオブジェクトに依存しています。
	 * 
	 * @see java.util.regex.Pattern
	 */
	private static final String REGEX_TAG_BODY_MIN = "<([a-zA-Z0-9]*?)>(.*?)</([a-zA-Z0-9]*?)>";

	/**
	 * タグとボディの正規表現です。<BR>
	 * 開始・終了タグのグループと本文のグループを取得できます。<BR>
	 * コンパイル済みパターンであるPatternオブジェクトに依存しています。<BR>
	 * この正規表現パターンは次のWISPrとボディ解析用正規表現パターンの一部です。<BR>
	 * 
	 * @see REGEX_WISPR_BODY
	 * @see java.util.regex.Pattern
	 */
	private static final String REGEX_TAG_BODY_MAX = "<([a-zA-Z0-9]*?)>(.*)</([a-zA-Z0-9]*?)>";

	/** 任意の文字の0文字以上の最短一致 */
	private static final String REGEX_ALL_CHARS = ".*?";

	/**
	 * WISPrタグ内のグループとボディの正規表現です。<BR>
	 * 開始・終了タグのグループと本文のグループを取得できます。<BR>
	 * コンパイル済みパターンであるPatternオブジェクトに依存しています。<BR>
	 * この正規表現パターンは前項のタグとボディ解析用正規表現パターンを含みます。<BR>
	 * 
	 * @see REGEX_TAG_BODY_MAX
	 * @see java.util.regex.Pattern
	 */
	private static final String REGEX_WISPR_BODY = REGEX_WISPR_TAG_START
			+ REGEX_TAG_BODY_MAX + REGEX_WISPR_TAG_END;

	private static final String STRING_REPLY_MESSAGE = "ReplyMessage";
	private static final String STRING_DELAY = "Delay";
	private static final String STRING_RESPONSE_CODE = "ResponseCode";
	private static final String STRING_MESSAGE_TYPE = "MessageType";
	private static final String STRING_LOGOFF_URL = "LogoffURL";

	/** WISPr頭タグ */
	private static final String WISPR_TAG_START = "<WISPAccessGatewayParam";

	/** WISPrテール */
	private static final String WISPR_TAG_END = "</WISPAccessGatewayParam>";

	/** WISPrタグ名 */
	private static final String WISPR_TAG_NAME = "WISPAccessGatewayParam";

	/**
	 * インスタンス化を防ぐためのprivateコンストラクタです。
	 */
	private WISPrUtil() {
		super();
	}

	/**
	 * HTMLのレスポンスからWISPrの情報を解析します。<BR>
	 * WISPrがHTMLに内包されず、単体レスポンスの場合もこのメソッドを使用可能です。
	 */
	public static WISPAccesssGatewayParam parseHtml(String html) {
		// A null input returns null rather than throwing, the same result as text without any
		// WISPr element.
		if (null == html) {
			return null;
		}

		// WISPrが含まれているかどうかをまずは判定。無ければnullを返して終了。
		final boolean contains = html.contains(WISPR_TAG_NAME);
		// This name check is case-sensitive and runs on the raw text, before non-display
		// characters are erased. It only filters quickly; the index checks below decide again on
		// the cleaned text.
		if (!contains) {
			return null;
		}

		// HTMLからノンディスプレイキャラクターを削除する。
		html = TagUtil.eraseNonDisplayChars(html);

		// WISPrXMLボディ切り出し。
		final int firstIndex = html.indexOf(WISPR_TAG_START);
		// indexOf finds the first end tag, so when several gateway elements appear, only the first
		// one is parsed.
		final int lastIndex = html.indexOf(WISPR_TAG_END);
		// A missing start tag returns null. So does an end tag found before the start tag, or a
		// missing end tag, since indexOf then gives -1, which is below any valid firstIndex.
		if (firstIndex < 0 || lastIndex < firstIndex) {
			return null;
		}
		// The slice runs from the start tag's '<' through the end tag's '>'. For example, with
		// "xx<WISPAccessGatewayParam>…</WISPAccessGatewayParam>yy", firstIndex is 2 and the end is
		// lastIndex plus the 25-character end tag, so "xx" and "yy" are dropped.
		final String wisprXml = html.substring(firstIndex, lastIndex
				+ WISPR_TAG_END.length());

		// WISPrバリューオブジェクト
		final WISPAccesssGatewayParam wispAccesssGatewayParam = new WISPAccesssGatewayParam();

		// WISPrのXMLを解析。大文字小文字を区別せず、改行も含めて照合する。
		final int PATTERN_OPTION = Pattern.CASE_INSENSITIVE
				| Pattern.MULTILINE | Pattern.DOTALL;
		// The lazy prefix skips the start tag and its attributes up to the first plain <Name> tag,
		// which becomes group 1. The greedy group 2 then runs to the last closing tag that still
		// leaves a </WISPAccessGatewayParam> after it. For
		// "<WISPAccessGatewayParam><Redirect><MessageType>100</MessageType></Redirect></WISPAccessGatewayParam>",
		// group 1 and group 3 are "Redirect" and group 2 is "<MessageType>100</MessageType>".
		final Pattern pattern = Pattern.compile(REGEX_WISPR_BODY, PATTERN_OPTION);
		final Matcher matcher = pattern.matcher(wisprXml);

		// 1キーのみを想定。タグ名とボディを取得。
		final boolean find = matcher.find();
		// With no match, the caller gets a bean without a base message type rather than null. Null
		// means no WISPr element was found; an empty bean means one was found but could not be
		// split.
		if (find) {
			String tagName = matcher.group(1);
			String body = matcher.group(2);
			String endTagName = matcher.group(3);
			// String.equals is case-sensitive even though the regex matched case-insensitively. On
			// a mismatch, the base message type stays unset and nothing is thrown here.
			if (tagName.equals(endTagName)) {
				final BaseMessageType baseMessageType = createBaseMessageType(
						tagName, body);
				wispAccesssGatewayParam.setBaseMessageType(baseMessageType);
			}
		}

		return wispAccesssGatewayParam;
	}

	/**
	 * タグ名とボディから、BaseMessageTypeのサブクラスを生成します。
	 */
	private static BaseMessageType createBaseMessageType(String tagName,
			String body) {

		final int PATTERN_OPTION = Pattern.CASE_INSENSITIVE
				| Pattern.MULTILINE | Pattern.DOTALL;
		// Unlike the greedy pattern used in parseHtml, the body group here is lazy, so each find()
		// stops at the nearest closing tag and yields one sibling field. A nested body such as
		// "<A><B>x</B></A>" yields start "A" with end "B", which the builders reject.
		final Pattern pattern = Pattern.compile(REGEX_TAG_BODY_MIN,
				PATTERN_OPTION);
		// The matcher is created once and handed to exactly one builder, which consumes it with
		// repeated find() calls from the start of the body.
		final Matcher matcher = pattern.matcher(body);

		// Dispatch compares names exactly, so a child spelled "redirect" passes the
		// case-insensitive regex but lands in the else branch.
		if (WISPR_REDIRECT_TAG_NAME.equals(tagName)) {
			return createRedirectType(matcher);
		} else if (WISPR_PROXY_TAG_NAME.equals(tagName)) {
			return createProxyType(matcher);
		} else if (WISPR_AUTHENTICATION_REPLY_TAG_NAME.equals(tagName)) {
			return createAuthenticationReplyType(matcher);
		} else if (WISPR_AUTHENTICATION_POLL_REPLY_TAG_NAME.equals(tagName)) {
			return createAuthenticationPollReplyType(matcher);
		} else if (WISPR_LOGOFF_REPLY_TAG_NAME.equals(tagName)) {
			return createLogoffReplyType(matcher);
		} else if (WISPR_ABORT_LOGIN_REPLY_TAG_NAME.equals(tagName)) {
			return createAbortLoginReplyType(matcher);
		} else {
			// ここにくるのは想定外のタグです。
			String format = "WISPr認証用のタグに想定外のタグが登場しました。[tagName=%s]";
			// The exception is not caught in this class, so an unknown child element makes
			// parseHtml throw instead of returning a value.
			throw new IllegalStateException(String.format(format, tagName));
		}

	}

	/**
	 * /WISPAccessGatewayParam/Redirect <BR>
	 * RedirectTypeを生成します。<BR>
	 * Matcherからタグとボディを取得します。
	 * @param matcher
	 * @return RedirectType
	 */
	private static RedirectType createRedirectType(Matcher matcher) {
		// 本クラスのインスタンス生成
		final RedirectType bean = new RedirectType();

		// キーとバリューを総当り。
		while (matcher.find()) {
			final String tagName = matcher.group(1);
			// Only Redirect values are passed through decodeXmlEntities; the other builders keep
			// entity text such as "&amp;" as it was received.
			final String value = decodeXmlEntities(matcher.group(2).trim());
			final String endTagName = matcher.group(3);

			// 開始と終了のタグが違ったらエラー。
			boolean contains = tagName.equals(endTagName);
			// For example, a body "<LoginURL>u</AbortLoginURL>" matches with different start and
			// end names and stops the whole parse here.
			if (!contains) {
				String format = "開始と終了のタグが違いました。想定外の事象です。[startTag=%s. endTag=%s]";
				throw new IllegalStateException(String.format(format, tagName,
						endTagName));
			}

			// タグを調べて、格納。対になるべきbeanのフィールドにセット。
			if (WISPR_REDIRECT_ABORT_LOGIN_URL_TAG_NAME.equals(tagName)) {
				bean.setAbortLoginUrl(value);
			} else if (WISPR_REDIRECT_ACCESS_LOCATION_TAG_NAME.equals(tagName)) {
				bean.setAccessLocation(value);
			} else if (WISPR_REDIRECT_ACCESS_PROCEDURE_TAG_NAME.equals(tagName)) {
				bean.setAccessProcedure(value);
			} else if (WISPR_REDIRECT_LOCATION_NAME_TAG_NAME.equals(tagName)) {
				bean.setLocationName(value);
			} else if (WISPR_REDIRECT_LOGIN_URL_TAG_NAME.equals(tagName)) {
				bean.setLoginUrl(value);
			} else if (WISPR_REDIRECT_MESSAGE_TYPE_TAG_NAME.equals(tagName)) {
				// Integer.parseInt throws NumberFormatException on an empty or non-numeric value.
				// Nothing here catches it, so it leaves parseHtml as well.
				bean.setMessageType(Integer.parseInt(value));
			} else if (WISPR_REDIRECT_RESPONSE_CODE_TAG_NAME.equals(tagName)) {
				bean.setResponseCode(Integer.parseInt(value));
			} else {
				// Any field name outside this list is rejected rather than ignored, so a new
				// gateway field requires a new branch and constant.
				String format = "想定外のタグが存在しました。[tagName=%s, body=%s]";
				throw new IllegalStateException(String.format(format, tagName, value));
			}
		}

		// Fields missing from the body are never set and keep whatever defaults the bean has; an
		// empty body yields a bean with no setter called.
		return bean;
	}

	/**
	 * XMLの定義済み実体参照を文字に戻します。
	 */
	private static String decodeXmlEntities(String text) {
		// "&amp;" is replaced last so that an escaped entity is decoded only once. For example,
		// "&amp;lt;" becomes "&lt;" rather than "<", and "a=1&amp;b=2" becomes "a=1&b=2".
		return text.replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/**
	 * /WISPAccessGatewayParam/Proxy <BR>
	 * ProxyTypeを生成します。<BR>
	 * Matcherからタグとボディを取得します。
	 * 
	 * @param matcher
	 * @return ProxyType
	 */
	private static ProxyType createProxyType(Matcher matcher) {
		// 本クラスのインスタンス生成
		final ProxyType bean = new ProxyType();

		// キーとバリューを総当り。
		while (matcher.find()) {
			final String tagName = matcher.group(1);
			// Proxy values are trimmed of surrounding whitespace but not entity-decoded.
			final String value = matcher.group(2).trim();
			final String endTagName = matcher.group(3);

			// 開始と終了のタグが違ったらエラー。
			boolean contains = tagName.equals(endTagName);
			if (!contains) {
				String format = "開始と終了のタグが違いました。想定外の事象です。[startTag=%s. endTag=%s]";
				throw new IllegalStateException(String.format(format, tagName,
						endTagName));
			}

			// タグを調べて、格納。対になるべきbeanのフィールドにセット。
			if (WISPR_PROXY_DELAY_TAG_NAME.equals(tagName)) {
				// Delay is parsed as an int like the codes, so a fractional or blank delay raises
				// NumberFormatException.
				bean.setDelay(Integer.parseInt(value));
			} else if (WISPR_PROXY_MESSAGE_TYPE_TAG_NAME.equals(tagName)) {
				bean.setMessageType(Integer.parseInt(value));
			} else if (WISPR_PROXY_NEXT_URL_TAG_NAME.equals(tagName)) {
				bean.setNextUrl(value);
			} else if (WISPR_PROXY_RESPONSE_CODE_TAG_NAME.equals(tagName)) {
				bean.setResponseCode(Integer.parseInt(value));
			} else {
				String format = "想定外のタグが存在しました。[tagName=%s, body=%s]";
				throw new IllegalStateException(String.format(format, tagName, value));
			}
		}

		return bean;
	}

	/**
	 * /WISPAccessGatewayParam/AuthenticationReply <BR>
	 * 1回目の認証ログインの返信時に記述するタグです。<BR>
	 * 
	 * @param matcher
	 * @return AuthenticationReplyType
	 */
	private static AuthenticationReplyType createAuthenticationReplyType(
			Matcher matcher) {
		// 本クラスのインスタンス生成
		final AuthenticationReplyType bean = new AuthenticationReplyType();

		// キーとバリューを総当り。
		while (matcher.find()) {
			final String tagName = matcher.group(1);
			// The same flat-pair scan as the other builders; a repeated field simply overwrites
			// the value set by its earlier occurrence.
			final String value = matcher.group(2).trim();
			final String endTagName = matcher.group(3);

			// 開始と終了のタグが違ったらエラー。
			boolean contains = tagName.equals(endTagName);
			if (!contains) {
				String format = "開始と終了のタグが違いました。想定外の事象です。[startTag=%s. endTag=%s]";
				throw new IllegalStateException(String.format(format, tagName,
						endTagName));
			}

			// タグを調べて、格納。対になるべきbeanのフィールドにセット。
			if (WISPR_AUTHENTICATION_REPLY_LOGIN_RESULTS_URL_TAG_NAME.equals(tagName)) {
				// Besides the shared MessageType and ResponseCode, the three URL fields here are
				// stored as trimmed text without decoding.
				bean.setLoginResultsUrl(value);
			} else if (WISPR_AUTHENTICATION_REPLY_LOGOFF_URL_TAG_NAME.equals(tagName)) {
				bean.setLogoffUrl(value);
			} else if (WISPR_AUTHENTICATION_REPLY_MESSAGE_TYPE_TAG_NAME.equals(tagName)) {
				bean.setMessageType(Integer.parseInt(value));
			} else if (WISPR_AUTHENTICATION_REPLY_REPLY_MESSAGE_TAG_NAME.equals(tagName)) {
				bean.setReplyMessage(value);
			} else if (WISPR_AUTHENTICATION_REPLY_RESPONSE_CODE_TAG_NAME.equals(tagName)) {
				bean.setResponseCode(Integer.parseInt(value));
			} else if (WISPR_AUTHENTICATION_REPLY_REDIRECTION_URL_TAG_NAME.equals(tagName)) {
				bean.setRedirectionUrl(value);
			} else {
				String format = "想定外のタグが存在しました。[tagName=%s, body=%s]";
				throw new IllegalStateException(String.format(format, tagName, value));
			}
		}

		return bean;
	}

	/**
	 * /WISPAccessGatewayParam/AuthenticationPollReply <BR>
	 * 2回目以降の認証ログインの返信時に記述するタグです。<BR>
	 * 
	 * @param matcher
	 * @return AuthenticationPollReplyType
	 */
	private static AuthenticationPollReplyType createAuthenticationPollReplyType(
			Matcher matcher) {
		// 本クラスのインスタンス生成
		final AuthenticationPollReplyType bean = new AuthenticationPollReplyType();

		// キーとバリューを総当り。
		while (matcher.find()) {
			final String tagName = matcher.group(1);
			// The poll reply accepts Delay in addition to the AuthenticationReply fields, but not
			// LoginResultsURL or RedirectionURL, which reach the exception branch.
			final String value = matcher.group(2).trim();
			final String endTagName = matcher.group(3);

			// 開始と終了のタグが違ったらエラー。
			boolean contains = tagName.equals(endTagName);
			if (!contains) {
				String format = "開始と終了のタグが違いました。想定外の事象です。[startTag=%s. endTag=%s]";
				throw new IllegalStateException(String.format(format, tagName,
						endTagName));
			}

			// タグを調べて、格納。対になるべきbeanのフィールドにセット。
			if (WISPR_AUTHENTICATION_POLL_REPLY_DELAY_TAG_NAME.equals(tagName)) {
				// The delay is stored as an int exactly as received; no range check is applied.
				bean.setDelay(Integer.parseInt(value));
			} else if (WISPR_AUTHENTICATION_POLL_REPLY_LOGOFF_URL_TAG_NAME.equals(tagName)) {
				bean.setLogoffUrl(value);
			} else if (WISPR_AUTHENTICATION_POLL_REPLY_MESSAGE_TYPE_TAG_NAME.equals(tagName)) {
				bean.setMessageType(Integer.parseInt(value));
			} else if (WISPR_AUTHENTICATION_POLL_REPLY_REPLY_MESSAGE_TAG_NAME.equals(tagName)) {
				bean.setReplyMessage(value);
			} else if (WISPR_AUTHENTICATION_POLL_REPLY_RESPONSE_CODE_TAG_NAME.equals(tagName)) {
				bean.setResponseCode(Integer.parseInt(value));
			} else {
				String format = "想定外のタグが存在しました。[tagName=%s, body=%s]";
				throw new IllegalStateException(String.format(format, tagName, value));
			}
		}

		return bean;
	}

	/**
	 * /WISPAccessGatewayParam/LogoffReply <BR>
	 * ログオフリクエストの返信時に記述するタグです。<BR>
	 * 
	 * @param matcher
	 * @return LogoffReplyType
	 */
	private static LogoffReplyType createLogoffReplyType(Matcher matcher) {
		// 本クラスのインスタンス生成
		final LogoffReplyType bean = new LogoffReplyType();

		// キーとバリューを総当り。
		while (matcher.find()) {
			final String tagName = matcher.group(1);
			// Only MessageType and ResponseCode are accepted for a logoff reply; any other element
			// throws.
			final String value = matcher.group(2).trim();
			final String endTagName = matcher.group(3);

			// 開始と終了のタグが違ったらエラー。
			boolean contains = tagName.equals(endTagName);
			if (!contains) {
				String format = "開始と終了のタグが違いました。想定外の事象です。[startTag=%s. endTag=%s]";
				throw new IllegalStateException(String.format(format, tagName,
						endTagName));
			}

			// タグを調べて、格納。対になるべきbeanのフィールドにセット。
			if (WISPR_LOGOFF_REPLY_MESSAGE_TYPE_TAG_NAME.equals(tagName)) {
				bean.setMessageType(Integer.parseInt(value));
			} else if (WISPR_LOGOFF_REPLY_RESPONSE_CODE_TAG_NAME.equals(tagName)) {
				bean.setResponseCode(Integer.parseInt(value));
			} else {
				String format = "想定外のタグが存在しました。[tagName=%s, body=%s]";
				throw new IllegalStateException(String.format(format, tagName, value));
			}
		}

		return bean;
	}

	/**
	 * /WISPAccessGatewayParam/AbortLoginReply <BR>
	 * 認証時に失敗した際にログイン処理を中止するときに記述するタグです。<BR>
	 * 
	 * @param matcher
	 * @return AbortLoginReplyType
	 */
	private static AbortLoginReplyType createAbortLoginReplyType(Matcher matcher) {
		// 本クラスのインスタンス生成
		final AbortLoginReplyType bean = new AbortLoginReplyType();

		// キーとバリューを総当り。
		while (matcher.find()) {
			final String tagName = matcher.group(1);
			// The abort reply accepts LogoffURL besides the two numeric fields.
			final String value = matcher.group(2).trim();
			final String endTagName = matcher.group(3);

			// 開始と終了のタグが違ったらエラー。
			boolean contains = tagName.equals(endTagName);
			if (!contains) {
				String format = "開始と終了のタグが違いました。想定外の事象です。[startTag=%s. endTag=%s]";
				throw new IllegalStateException(String.format(format, tagName,
						endTagName));
			}

			// タグを調べて、格納。対になるべきbeanのフィールドにセット。
			if (WISPR_ABORT_LOGIN_REPLY_LOGOFF_URL_TAG_NAME.equals(tagName)) {
				bean.setLogoffUrl(value);
			} else if (WISPR_ABORT_LOGIN_REPLY_MESSAGE_TYPE_TAG_NAME.equals(tagName)) {
				bean.setMessageType(Integer.parseInt(value));
			} else if (WISPR_ABORT_LOGIN_REPLY_RESPONSE_CODE_TAG_NAME.equals(tagName)) {
				bean.setResponseCode(Integer.parseInt(value));
			} else {
				String format = "想定外のタグが存在しました。[tagName=%s, body=%s]";
				throw new IllegalStateException(String.format(format, tagName, value));
			}
		}

		return bean;
	}

	/**
	 * Field names are matched with case-sensitive equals against these exact spellings, such as
	 * "LoginURL" with upper-case "URL".
	 */
	private static final String WISPR_REDIRECT_MESSAGE_TYPE_TAG_NAME = "MessageType";
	private static final String WISPR_REDIRECT_RESPONSE_CODE_TAG_NAME = "ResponseCode";
	private static final String WISPR_REDIRECT_LOCATION_NAME_TAG_NAME = "LocationName";
	private static final String WISPR_REDIRECT_LOGIN_URL_TAG_NAME = "LoginURL";
	private static final String WISPR_REDIRECT_ABORT_LOGIN_URL_TAG_NAME = "AbortLoginURL";
	private static final String WISPR_REDIRECT_ACCESS_PROCEDURE_TAG_NAME = "AccessProcedure";
	private static final String WISPR_REDIRECT_ACCESS_LOCATION_TAG_NAME = "AccessLocation";
	/**
	 * The child element names of WISPAccessGatewayParam are looked up in createBaseMessageType;
	 * each group of constants above belongs to the builder for that child.
	 */
	private static final String WISPR_REDIRECT_TAG_NAME = "Redirect";

	private static final String WISPR_PROXY_MESSAGE_TYPE_TAG_NAME = "MessageType";
	private static final String WISPR_PROXY_RESPONSE_CODE_TAG_NAME = "ResponseCode";
	private static final String WISPR_PROXY_DELAY_TAG_NAME = "Delay";
	private static final String WISPR_PROXY_NEXT_URL_TAG_NAME = "NextURL";
	/**
	 * Proxy is the child whose builder accepts Delay and NextURL.
	 */
	private static final String WISPR_PROXY_TAG_NAME = "Proxy";

	private static final String WISPR_AUTHENTICATION_REPLY_MESSAGE_TYPE_TAG_NAME = "MessageType";
	private static final String WISPR_AUTHENTICATION_REPLY_REPLY_MESSAGE_TAG_NAME = "ReplyMessage";
	private static final String WISPR_AUTHENTICATION_REPLY_RESPONSE_CODE_TAG_NAME = "ResponseCode";
	private static final String WISPR_AUTHENTICATION_REPLY_LOGIN_RESULTS_URL_TAG_NAME = "LoginResultsURL";
	private static final String WISPR_AUTHENTICATION_REPLY_REDIRECTION_URL_TAG_NAME = "RedirectionURL";
	private static final String WISPR_AUTHENTICATION_REPLY_LOGOFF_URL_TAG_NAME = "LogoffURL";
	/**
	 * AuthenticationReply is the only child whose builder accepts RedirectionURL and
	 * LoginResultsURL.
	 */
	private static final String WISPR_AUTHENTICATION_REPLY_TAG_NAME = "AuthenticationReply";

	private static final String WISPR_AUTHENTICATION_POLL_REPLY_MESSAGE_TYPE_TAG_NAME = "MessageType";
	private static final String WISPR_AUTHENTICATION_POLL_REPLY_RESPONSE_CODE_TAG_NAME = "ResponseCode";
	private static final String WISPR_AUTHENTICATION_POLL_REPLY_DELAY_TAG_NAME = "Delay";
	private static final String WISPR_AUTHENTICATION_POLL_REPLY_REPLY_MESSAGE_TAG_NAME = "ReplyMessage";
	private static final String WISPR_AUTHENTICATION_POLL_REPLY_LOGOFF_URL_TAG_NAME = "LogoffURL";
	/**
	 * AuthenticationPollReply uses the same field spellings as AuthenticationReply, plus Delay.
	 */
	private static final String WISPR_AUTHENTICATION_POLL_REPLY_TAG_NAME = "AuthenticationPollReply";

	private static final String WISPR_LOGOFF_REPLY_MESSAGE_TYPE_TAG_NAME = "MessageType";
	private static final String WISPR_LOGOFF_REPLY_RESPONSE_CODE_TAG_NAME = "ResponseCode";
	/**
	 * LogoffReply carries only the two numeric fields.
	 */
	private static final String WISPR_LOGOFF_REPLY_TAG_NAME = "LogoffReply";

	private static final String WISPR_ABORT_LOGIN_REPLY_MESSAGE_TYPE_TAG_NAME = "MessageType";
	private static final String WISPR_ABORT_LOGIN_REPLY_RESPONSE_CODE_TAG_NAME = "ResponseCode";
	private static final String WISPR_ABORT_LOGIN_REPLY_LOGOFF_URL_TAG_NAME = "LogoffURL";
	/**
	 * AbortLoginReply adds LogoffURL to the two numeric fields.
	 */
	private static final String WISPR_ABORT_LOGIN_REPLY_TAG_NAME = "AbortLoginReply";

	private static final String ERROR_MESSAGE_UNSUPPORTED_TAG_AND_BODY = "想定外のタグが存在しました。[tagName=%s, body=%s]";
	private static final String ERROR_MESSAGE_UNMATCH_START_END_TAG = "開始と終了のタグが違いました。想定外の事象です。[startTag=%s. endTag=%s]";
}
