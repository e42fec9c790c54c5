package jp.ne.wi2.i2.auth.util;

/**
 * ログ出力をHOSTアプリケーション側が実行するための独自ログクラス
 * 
 */
public interface Log {
	
	/**
	 * ログレベルがDEBUG以上の情報を出力するかを判断
	 * @return ログレベルがDEBUG以上の情報を出力する場合 true
	 */
	public boolean isDebugEnabled();
	
	/**
	 * ログレベルがINFO以上の情報を出力するかを判断
	 * 
	 * @return ログレベルがINFO以上の情報を出力する場合 true
	 */
	public boolean isInfoEnabled();
	
	/**
	 * ログレベルがWARNING以上の情報を出力するかを判断
	 * 
	 * @return ログレベルがWARNING以上の情報を出力する場合 true
	 */
	public boolean isWarningEnabled();

	/**
	 * ログレベルがERROR以上の情報を出力するかを判断
	 * 
	 * @return ログレベルがERROR以上の情報を出力する場合 true
	 */
	public boolean isErrorEnabled();
	
	/**
	 * ログレベルがFATAL以上の情報を出力するかを判断
	 * 
	 * @return ログレベルがFATAL以上の情報を出力する場合 true
	 */
	public boolean isFatalEnabled();
	
	/**
	 * ログレベルがDEBUGの情報を出力
	 * 
	 * @param arg0 出力メッセージ(String)
	 */
	public void debug(String arg0);
	
	/**
	 * ログレベルがINFOの情報を出力
	 * 
	 * @param arg0 出力メッセージ
	 */
	public void info(String arg0);
	
	/**
	 * ログレベルがWARNINGの情報を出力
	 * 
	 * @param arg0 出力メッセージ
	 */
	public void warn(String arg0);

	/**
	 * ログレベルがERRORの情報を出力
	 * 
	 * @param arg0 出力メッセージ
	 */
	public void error(String arg0);

	/**
	 * ログレベルがERRORの情報を出力
	 * 
	 * @param arg0 出力する例外
	 */
	public void error(Throwable arg0);
	
	/**
	 * ログレベルがFATALの情報を出力
	 * 
	 * @param message 出力メッセージ
	 */
	public void fatal(String message);

	/**
	 * ログレベルがFATALの情報を出力
	 * 
	 * @param t 出力する例外
	 */
	public void fatal(Throwable t);
}
