package jp.ne.wi2.i2.auth.exception;

/**
 * 認証に失敗した場合にスローされる<br>
 * グレースフルな例外
 *
 */
public class AuthenticationException extends Exception {

	/**
	 * シリアルバージョンID
	 */
	private static final long serialVersionUID = 5935025843455049680L;

	/**
	 * コンストラクタ
	 */
	public AuthenticationException() {
		// Checked exception, so callers must catch or declare it; the no-argument form carries
		// neither message nor cause.
		super();
	}

	/**
	 * コンストラクタ
	 * @param message
	 */
	public AuthenticationException(String message) {
		super(message);
	}

	/**
	 * コンストラクタ
	 * @param cause
	 */
	public AuthenticationException(Throwable cause) {
		super(cause);
	}

	/**
	 * コンストラクタ
	 * @param message
	 * @param cause
	 */
	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

}
