package jp.ne.wi2.i2.auth.util;

/**
 * Android用Logクラス
 * 
 */
public class AndroidLog implements Log {

	/** ログタグ */
	private static final String LOG_TAG = "WISPr";
	
	/**
	 * ログレベルがDEBUG以上の情報を出力するかを判断
	 * @return ログレベルがDEBUG以上の情報を出力する場合 true
	 */
	@Override
	public boolean isDebugEnabled() {
		// isLoggable checks the level configured for the "WISPr" tag, not the messages themselves.
		return android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG);
	}
	
	/**
	 * ログレベルがINFO以上の情報を出力するかを判断
	 * 
	 * @return ログレベルがINFO以上の情報を出力する場合 true
	 */
	@Override
	public boolean isInfoEnabled() {
		return android.util.Log.isLoggable(LOG_TAG, android.util.Log.INFO);
	}
	
	/**
	 * ログレベルがWARNING以上の情報を出力するかを判断
	 * 
	 * @return ログレベルがWARNING以上の情報を出力する場合 true
	 */
	@Override
	public boolean isWarningEnabled() {
		return android.util.Log.isLoggable(LOG_TAG, android.util.Log.WARN);
	}

	/**
	 * ログレベルがERROR以上の情報を出力するかを判断
	 * 
	 * @return ログレベルがERROR以上の情報を出力する場合 true
	 */
	@Override
	public boolean isErrorEnabled() {
		return android.util.Log.isLoggable(LOG_TAG, android.util.Log.ERROR);
	}
	
	/**
	 * ログレベルがFATAL以上の情報を出力するかを判断
	 * 
	 * @return ログレベルがFATAL以上の情報を出力する場合 true
	 */
	@Override
	public boolean isFatalEnabled() {
		// Android has no level above ERROR in this call, so FATAL reports the same as ERROR.
		return android.util.Log.isLoggable(LOG_TAG, android.util.Log.ERROR);
	}
	
	/**
	 * ログレベルがDEBUGの情報を出力
	 * 
	 * @param arg0 出力メッセージ(String)
	 */
	@Override
	public void debug(String arg0) {
		android.util.Log.d(LOG_TAG, arg0);
	}
	
	/**
	 * ログレベルがINFOの情報を出力
	 * 
	 * @param arg0 出力メッセージ
	 */
	@Override
	public void info(String arg0) {
		android.util.Log.i(LOG_TAG, arg0);
	}
	
	/**
	 * ログレベルがWARNINGの情報を出力
	 * 
	 * @param arg0 出力メッセージ
	 */
	@Override
	public void warn(String arg0) {
		android.util.Log.w(LOG_TAG, arg0);
	}

	/**
	 * ログレベルがERRORの情報を出力
	 * 
	 * @param arg0 出力メッセージ
	 */
	@Override
	public void error(String arg0) {
		android.util.Log.e(LOG_TAG, arg0);
	}

	/**
	 * ログレベルがERRORの情報を出力
	 * 
	 * @param arg0 出力する例外
	 */
	@Override
	public void error(Throwable arg0) {
		android.util.Log.e(LOG_TAG, "thrown exception !", arg0);
	}
	
	/**
	 * ログレベルがERRORの情報を出力
	 * 
	 * @param message 出力メッセージ
	 */
	@Override
	public void fatal(String message) {
		// Fatal messages go out at ERROR level.
		error(message);
	}

	/**
	 * ログレベルがERRORの情報を出力
	 * 
	 * @param t 出力する例外
	 */
	@Override
	public void fatal(Throwable t) {
		error(t);
	}
}
