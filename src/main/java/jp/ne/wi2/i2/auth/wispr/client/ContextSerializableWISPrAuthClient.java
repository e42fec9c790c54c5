package jp.ne.wi2.i2.auth.wispr.client;

import java.util.HashMap;

import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.exception.AuthenticationException;

/** コンテキストをSerialize可能なWISPr用クライアントクラスです */
public class ContextSerializableWISPrAuthClient extends DefaultWISPrAuthClient
{
	/** Serialize処理 */
	private ContextSerializer serializer;

	/**
	 * コンストラクタ<br/>
	 * 
	 * @param httpContext WISPrHttpContext
	 * @param serializer Serializer
	 */
	public ContextSerializableWISPrAuthClient(WISPrHttpContext httpContext, ContextSerializer serializer)
	{
		super(httpContext);

		this.serializer = serializer;
		// If a stored context exists, it replaces the one just passed in, so a session saved
		// earlier is resumed.
		checkAndSettingSerializeContext();
	}

	/**
	 * コンストラクタ<br/>
	 * 
	 * @param httpContext WISPrHttpContext
	 * @param userAgent User Agent
	 * @param connectionTimeoutMillis 接続タイムアウト[ミリ秒]
	 * @param socketTimeoutMillis ソケットタイムアウト[ミリ秒]
	 * @param serializer Serializer
	 */
	public ContextSerializableWISPrAuthClient(WISPrHttpContext httpContext, String userAgent, Integer connectionTimeoutMillis, Integer socketTimeoutMillis, ContextSerializer serializer)
	{
		super(httpContext, userAgent, connectionTimeoutMillis, socketTimeoutMillis);

		this.serializer = serializer;
		checkAndSettingSerializeContext();
	}

	/**
	 * ログイン処理を行います。<br/>
	 * <br/>
	 * ログイン成功時、コンテキスト情報をSerializerを通して保存します。
	 * 
	 * @param loginParameter ログインパラメータ <br/>
	 * @return ログイン結果
	 * @throws AuthenticationException 認証エラー時の例外情報
	 * @see jp.ne.wi2.i2.auth.client.base.AuthClient#login(jp.ne.wi2.i2.auth.client.LoginParameter)
	 */
	@Override
	public HashMap<String, Object> login(LoginParameter loginParameter) throws AuthenticationException
	{
		// The parent call logs off any session still open before it starts.
		HashMap<String, Object> result = super.login(loginParameter);

		// Unboxing throws NullPointerException if "result" is missing. The parent always puts this
		// key before it returns.
		Boolean loginResult = (Boolean) result.get("result");
		if (loginResult == true)
		{
			// Save Context (only login success)
			this.serializer.serializeContext(getHttpContext());
		}

		return result;
	}

	/**
	 * ログオフ処理を行います。<br/>
	 * <br/>
	 * ログオフ処理後、コンテキスト情報をSerializerを通して削除します。
	 * 
	 * @return ログオフ結果
	 * @throws AuthenticationException 認証エラー時の例外情報
	 * @see jp.ne.wi2.i2.auth.client.base.AuthClient#logoff()
	 */
	@Override
	public boolean logoff() throws AuthenticationException
	{
		// The stored context is removed after the request, whether it succeeded or not. If logoff
		// throws, the context is kept.
		boolean logoffResult = super.logoff();

		// Remove Context
		this.serializer.removeSerializeContext();

		return logoffResult;
	}

	/** 保持しているコンテキスト情報を確認し、存在すれば自身へセットします。 */
	private void checkAndSettingSerializeContext()
	{
		// When no usable context is stored, the context passed to the constructor stays in use.
		if (this.serializer.hasSerializeContext() == true)
		{
			WISPrHttpContext context = this.serializer.deSerializeContext();
			if (context != null)
			{
				setHttpContext(context);
			}
		}
	}
}
