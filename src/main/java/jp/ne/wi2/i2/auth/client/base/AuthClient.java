package jp.ne.wi2.i2.auth.client.base;

import java.util.HashMap;

import jp.ne.wi2.i2.auth.client.LoginParameter;
import jp.ne.wi2.i2.auth.exception.AuthenticationException;

/**
 * 認証を行うインターフェイス
 *
 * @param <P> 認証パラメータ
 * @see LoginParameter
 */
public interface AuthClient<P extends LoginParameter> {

	/** 認証時に利用するUserAgent文字列 */
	public final static String DEFAULT_USER_AGENT = "Mozilla/5.0";

    /** デフォルト タイムアウト */
    public final static Integer DEFAULT_TIMEOUT = 5000;

	/**
	 * 認証を行う
	 *
	 * @param p
	 *            認証に必要なパラメータ
	 * @return 認証に失敗した場合はnull/それ以外にSSIDを格納したMap
	 * @throws AuthenticationException
	 *             認証時のエラー(IllegalArgumentException以外)
	 */
	public HashMap<String, Object> login(P p) throws AuthenticationException;

	/**
	 * ログオフする
	 *
	 * @return 判断ロジックを持っていない限りtrue
	 * @throws AuthenticationException
	 *             認証時のエラー(IllegalArgumentException以外)
	 */
	public boolean logoff() throws AuthenticationException;

	/**
	 * ログオフしないと次アクセス時に影響がある場合はtrue
	 *
	 * @return ログオフが必要か否か
	 */
	public boolean nessesaryLogoff();

}
