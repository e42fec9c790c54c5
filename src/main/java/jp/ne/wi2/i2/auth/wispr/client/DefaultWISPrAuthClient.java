/*
 * Runs the WISPr login and logoff exchanges over HTTP, with all exchange state held in a
 * WISPrHttpContext. Both operations loop: the context builds the next request, executeHttp sends
 * it, checkResult turns the response into a map with a Boolean under "result", and nextProcess
 * says whether another round follows. The context status moves through TRY_CONNECTING or
 * TRY_LOGOFF and ends at CONNECT or NOT_CONNECTED. login first logs off any session the context
 * still holds, then calls initialize() before its first request.
 */
package jp.ne.wi2.i2.auth.wispr.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import jp.ne.wi2.i2.auth.client.AuthHttpContext;
import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.client.base.AbstractAuthClient;
import jp.ne.wi2.i2.auth.exception.AuthenticationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;

/** WISPr用クライアントクラスです */
public class DefaultWISPrAuthClient extends AbstractAuthClient<LoginParameter, WISPrHttpContext>
{
	/**
	 * コンストラクタ<br/>
	 * 
	 * @param httpContext WISPrHttpContext
	 */
	public DefaultWISPrAuthClient(WISPrHttpContext httpContext)
	{
		super(httpContext);
	}

	/**
	 * コンストラクタ<br/>
	 * 
	 * @param httpContext WISPrHttpContext
	 * @param userAgent User Agent
	 * @param connectionTimeoutMillis 接続タイムアウト[ミリ秒]
	 * @param socketTimeoutMillis ソケットタイムアウト[ミリ秒]
	 */
	public DefaultWISPrAuthClient(WISPrHttpContext httpContext, String userAgent, Integer connectionTimeoutMillis, Integer socketTimeoutMillis)
	{
		super(httpContext, userAgent, connectionTimeoutMillis, socketTimeoutMillis);
	}

	/**
	 * ログイン処理を行います。<br/>
	 * <br/>
	 * リクエストの実行結果が予期しない結果の場合には、即中断(リクエスト再送しない)し、戻り値で返却します。
	 * 
	 * @param loginParameter ログインパラメータ <br/>
	 * @return ログイン結果
	 * @throws AuthenticationException 認証エラー時の例外情報
	 * @see jp.ne.wi2.i2.auth.client.base.AuthClient#login(jp.ne.wi2.i2.auth.client.LoginParameter)
	 */
	@Override
	public HashMap<String, Object> login(LoginParameter loginParameter) throws AuthenticationException
	{
		// Stays true until a response fails or an exception is caught; both the finally block and
		// the returned map read it.
		boolean loginResult = true;
		HashMap<String, Object> result = null;

		if (logger.isDebugEnabled())
		{
			logger.debug("WISPrClient :: login --> Start");
			logger.debug("WISPrClient :: login --> Parameter = " + loginParameter.toString());
		}

		boolean next = true;

		// 前回認証状態を確認(未ログオフ時、ログオフの実施)
		WISPrHttpContext httpContext = getHttpContext();
		// A session that is still open is logged off before initialize() resets the context for
		// the new exchange.
		if (httpContext != null && httpContext.isLogoff() == false) logoff();
		httpContext.initialize();

		// 認証(試行中)状態に変更
		httpContext.changeStatus(AuthHttpContext.AuthStatus.TRY_CONNECTING);

		RequestConfig requestConfig = createRequestConfig(getConnectionTimeoutMillis(), getConnectionTimeoutMillis());

		// The request config and headers are built once and reused for every round of the loop.
		List<Header> headerList = createHeader();

		// Replaced on each round by checkResult, so only the last response's map is returned.
		result = new HashMap<String, Object>();

		try
		{
			// Both flags start true, so at least one request is sent; the loop ends on the first
			// failed response or when nextProcess reports no further step.
			while (loginResult == true && next == true)
			{
				HttpResponse response = executeHttp(requestConfig, headerList, httpContext.createHttpUriRequestForAuth(loginParameter));

				result = httpContext.checkResult(response);

				// The value is unboxed, so a map without a "result" entry throws
				// NullPointerException here.
				loginResult = (Boolean) result.get("result");

				// Only the HTTP reason phrase is logged; the loop condition then stops further
				// rounds.
				if (loginResult == false) logger.error(response.getStatusLine().getReasonPhrase());

				next = httpContext.nextProcess();
			}
		}
		catch (ClientProtocolException e)
		{
			logger.error(e);
			loginResult = false;
			// loginResult is set false before rethrowing so the finally block records
			// NOT_CONNECTED.
			throw new AuthenticationException(e);
		}
		catch (IOException e)
		{
			logger.error(e);
			loginResult = false;
			throw new AuthenticationException(e);
		}
		finally
		{
			if (logger.isDebugEnabled()) logger.debug("WISPrClient :: login --> Finished");

			// 認証状態に応じて状態設定
			if (loginResult == true)
			{
				// Runs in finally, so the status is settled even when an exception leaves the
				// method.
				httpContext.changeStatus(AuthHttpContext.AuthStatus.CONNECT);
			}
			else
			{
				httpContext.changeStatus(AuthHttpContext.AuthStatus.NOT_CONNECTED);
			}
		}

		// Reached only when no exception was thrown; the value equals the last "result" from
		// checkResult.
		result.put("result", loginResult);
		return result;
	}

	/**
	 * ログオフ処理を行います。<br/>
	 * ログインで保持したサーバ情報をもとにログオフを行います。
	 * 
	 * @return ログオフ結果
	 * @throws AuthenticationException 認証エラー時の例外情報
	 * @see jp.ne.wi2.i2.auth.client.base.AuthClient#logoff()
	 */
	@Override
	public boolean logoff() throws AuthenticationException
	{
		// Stays true when there is no context or logoff is unsupported, so those cases report
		// success.
		boolean logoffResult = true;

		if (logger.isDebugEnabled())
		{
			logger.debug("WISPrClient :: logoff --> Start");
		}

		boolean next = true;

		// ログオフ可否確認
		WISPrHttpContext httpContext = getHttpContext();
		// Logoff requests are sent only when the context reports logoff support.
		if (httpContext != null && httpContext.isSupportLogoff() == true)
		{
			// ログオフ試行中状態に変更
			httpContext.changeStatus(AuthHttpContext.AuthStatus.TRY_LOGOFF);

			try
			{
				RequestConfig requestConfig = createRequestConfig(getConnectionTimeoutMillis(), getConnectionTimeoutMillis());

				List<Header> headerList = createHeader();

				while (logoffResult == true && next == true)
				{
					HttpResponse response = executeHttp(requestConfig, headerList, httpContext.createHttpUriRequestForLogoff());

					HashMap<String, Object> result = httpContext.checkResult(response);

					logoffResult = (Boolean) result.get("result");

					if (logoffResult == false)
					{
						logger.error(response.getStatusLine().getReasonPhrase());
						// Returning here skips the NOT_CONNECTED change below, so the status stays
						// TRY_LOGOFF.
						return false;
					}

					next = httpContext.nextProcess();
				}
			}
			catch (ClientProtocolException e)
			{
				logger.error(e);
				// Transport errors are rethrown as AuthenticationException and also skip the
				// status change below.
				throw new AuthenticationException(e);
			}
			catch (IOException e)
			{
				logger.error(e);
				throw new AuthenticationException(e);
			}

			if (logger.isDebugEnabled())
			{
				logger.debug("WISPrClient :: logoff --> Finished");
			}

			// 切断状態に変更
			httpContext.changeStatus(AuthHttpContext.AuthStatus.NOT_CONNECTED);
		}
		else if (httpContext != null)
		{
			// ログオフ非サポートのため切断状態に変更
			httpContext.changeStatus(AuthHttpContext.AuthStatus.NOT_CONNECTED);
		}
		// True after a loop that ended through nextProcess, after an unsupported logoff, or when
		// there is no context.
		return logoffResult;
	}

	/**
	 * ログイン中断処理を行います。<br/>
	 * 現時点では本処理には対応していません。
	 * 
	 * @return 中断処理結果
	 * @throws AuthenticationException 認証エラー時の例外情報
	 */
	public boolean abortLogin() throws AuthenticationException
	{
		// Always reports success without sending any request.
		return true;
	}
}
