/*
 * Keeps a WISPrHttpContext between runs in this app's private SharedPreferences file.
 * serializeContext turns the context into a string through SerializeUtil and stores it under one
 * fixed preference key; deSerializeContext reads it back, and removeSerializeContext deletes it.
 * hasSerializeContext only checks whether that preference key exists. The stored value lasts until
 * removeSerializeContext runs or a later serializeContext overwrites it.
 */
package jp.ne.wi2.i2.auth.wispr.client;

import android.content.Context;
import android.content.SharedPreferences;

import jp.ne.wi2.i2.auth.util.SerializeUtil;

/** Serialize可能なコンテキストの操作クラスです。 */
public class AndroidContextSerializer implements ContextSerializer
{
	// Android用で利用する定数
	/** Android用のSharedPreferencesのファイル名称 */
	private static final String PREFERENCE_FILE_NAME = "jp.ne.wi2.i2.auth.wispr.context";

	/** Android用のSharedPreferencesのHttpContextのKey名称 */
	private static final String PREFERENCE_KEY_HTTPCONTEXT_BASE64_STRING = "HTTPCONTEXT_BASE64_STRING";

	/** キー文字列 */
	private String key;

	/** Androidのコンテキスト(主にSharedPreferencesで利用します) */
	private Context context;

	/**
	 * コンストラクタ
	 * 
	 * @param key シリアライズキー
	 * @param context コンテキスト
	 */
	public AndroidContextSerializer(String key, Context context)
	{
		this.key = key;
		this.context = context;
	}

	/**
	 * コンテキスト情報をセーブします。
	 * 
	 * @param httpContext HTTPコンテキスト情報
	 * @see jp.ne.wi2.i2.auth.wispr.client.ContextSerializer#serializeContext(jp.ne.wi2.i2.auth.wispr.client.WISPrHttpContext)
	 */
	@Override
	public void serializeContext(WISPrHttpContext httpContext)
	{
		// When SerializeUtil returns null nothing is written, so any context stored earlier stays
		// in place.
		String serializeData = SerializeUtil.serialize(httpContext);

		if (serializeData != null) save(key, serializeData);
	}

	/**
	 * ロード時に利用するコンテキスト情報を取得します。<br/>
	 * 
	 * @return コンテキスト情報
	 * @see jp.ne.wi2.i2.auth.wispr.client.ContextSerializer#deSerializeContext()
	 */
	@Override
	public WISPrHttpContext deSerializeContext()
	{
		// The result stays null when nothing is stored, so a caller keeps its own context in that
		// case.
		WISPrHttpContext httpContext = null;
		String serializeData = load(key);

		if (serializeData != null)
		{
			// SerializeUtil rebuilds the object as the class passed in, WISPrHttpContext here.
			httpContext = SerializeUtil.deSerialize(serializeData, WISPrHttpContext.class);
		}
		else
		{
			// This path is reached when the stored value is absent or null, and it clears the
			// preference key.
			removeSerializeContext();
		}
		return httpContext;
	}

	/** コンテキスト情報を消去します。 */
	@Override
	public void removeSerializeContext()
	{
		// Checking first avoids opening an editor and committing when there is nothing to delete.
		if (hasSerializeContext() == true)
		{
			// Remove
			SharedPreferences.Editor editor = getEditor();

			// Remove Key
			editor.remove(PREFERENCE_KEY_HTTPCONTEXT_BASE64_STRING);

			// Commit
			editor.commit();
		}
	}

	/**
	 * コンテキスト情報が存在するかを取得します。
	 * 
	 * @return コンテキスト情報の有無
	 * @see jp.ne.wi2.i2.auth.wispr.client.ContextSerializer#hasSerializeContext()
	 */
	@Override
	public boolean hasSerializeContext()
	{
		SharedPreferences preference = getSharedPreference();
		// contains() is true even if the stored value later fails to deserialize, so
		// deSerializeContext may still return null.
		return preference.contains(PREFERENCE_KEY_HTTPCONTEXT_BASE64_STRING);
	}

	/**
	 * コンテキスト情報を保存します。
	 * 
	 * @param schedNo キー文字列
	 * @param value コンテキスト情報(Base64)
	 */
	protected void save(String schedNo, String value)
	{
		// Save
		SharedPreferences.Editor editor = getEditor();

		// Set Key/Value
		editor.putString(PREFERENCE_KEY_HTTPCONTEXT_BASE64_STRING, value);

		// Commit
		editor.commit();
	}

	/**
	 * コンテキスト情報を読み込みます。
	 * 
	 * @param schedNo キー文字列
	 * @return コンテキスト情報(Base64)
	 */
	protected String load(String schedNo)
	{
		SharedPreferences preference = getSharedPreference();
		// The null default lets callers tell an absent value apart from a stored one.
		return preference.getString(PREFERENCE_KEY_HTTPCONTEXT_BASE64_STRING, null);
	}

	/**
	 * Android用のSharedPreferencesを取得します。<br/>
	 * 
	 * @return SharedPreferences
	 */
	private SharedPreferences getSharedPreference()
	{
		// MODE_PRIVATE limits the file to this app; the preferences object is looked up again on
		// each call instead of being kept.
		return this.context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Android用のSharedPreferencesのEditorを取得します。<br/>
	 * 
	 * @return Editor Editor
	 */
	private SharedPreferences.Editor getEditor()
	{
		// Each call returns a new Editor, so changes and commit must happen on the same instance,
		// as save and removeSerializeContext do.
		return getSharedPreference().edit();
	}
}
