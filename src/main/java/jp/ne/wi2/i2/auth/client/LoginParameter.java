package jp.ne.wi2.i2.auth.client;

/**
 * 認証に必要なパラメータ(ユーザ名・パスワード)を保持するクラスです。
 */
public class LoginParameter {

	/** ユーザ名 */
	private String userName;

	/** パスワード */
	private String password;

	/**
	 * コンストラクタ
	 *
	 * @param userName ユーザ名
	 * @param password パスワード
	 */
	public LoginParameter(String userName, String password) {
		// Both values are stored as given; null is accepted for either.
		this.userName = userName;
		this.password = password;
	}

	/**
	 * @return ユーザ名
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return パスワード
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * ログ出力用の文字列(パスワードは伏せる)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("LoginParameter");
		sb.append("[");
		sb.append("userName=").append(userName);
		sb.append(",");
		// Any non-null password, even an empty one, prints as "****", so its length and content
		// never show here.
		sb.append("password=").append(password == null ? "null" : "****");
		sb.append("]");
		return sb.toString();
	}
}
