/*
 * Implements the package's Log interface on java.util.logging with one shared named logger. debug
 * maps to FINE, info to INFO and warn to WARNING, while error and fatal both map to SEVERE. Each
 * is...Enabled check therefore follows that logger's configured level.
 */
package jp.ne.wi2.i2.auth.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 既定のLogクラス(java.util.loggingへ出力)
 * 
 */
public class DefaultLog implements Log {

	/** ロガー名 */
	private static final String LOGGER_NAME = "jp.ne.wi2.i2.auth";

	/** 出力先 */
	private final Logger logger = Logger.getLogger(LOGGER_NAME);

	/**
	 * コンストラクタ(直列化復元時にも利用される)
	 */
	public DefaultLog() {
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	@Override
	public boolean isWarningEnabled() {
		return logger.isLoggable(Level.WARNING);
	}

	@Override
	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}

	@Override
	public boolean isFatalEnabled() {
		// java.util.logging has no level above SEVERE, so FATAL reports the same as ERROR.
		return logger.isLoggable(Level.SEVERE);
	}

	@Override
	public void debug(String arg0) {
		logger.fine(arg0);
	}

	@Override
	public void info(String arg0) {
		logger.info(arg0);
	}

	@Override
	public void warn(String arg0) {
		logger.warning(arg0);
	}

	@Override
	public void error(String arg0) {
		logger.severe(arg0);
	}

	/**
	 * Logs at SEVERE under a fixed message, passing the throwable so its stack trace is kept.
	 */
	@Override
	public void error(Throwable arg0) {
		logger.log(Level.SEVERE, "thrown exception !", arg0);
	}

	/**
	 * Delegates to error, so a fatal message is logged exactly like an error.
	 */
	@Override
	public void fatal(String message) {
		error(message);
	}

	@Override
	public void fatal(Throwable t) {
		error(t);
	}
}
