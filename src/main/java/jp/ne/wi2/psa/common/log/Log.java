/*
 * Static logging facade that mirrors the android.util.Log level constants and method shapes. Every
 * output method has an empty body, so calls produce no output, and isLoggable compares the
 * requested level against a fixed threshold.
 */
package jp.ne.wi2.psa.common.log;

/**
 * PassPointLog
 *
 */
public final class Log {

	private Log() {
	}
	
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG	= android.util.Log.DEBUG;
	public static final int INFO	= android.util.Log.INFO;
	public static final int WARN	= android.util.Log.WARN;
	public static final int ERROR	= android.util.Log.ERROR;
	public static final int ASSERT	= android.util.Log.ASSERT;

	/**
	 * 7 equals android.util.Log.ASSERT, so isLoggable is true only for level 7 or higher; for
	 * example, ERROR (6) gives false.
	 */
	private static final int LOG_LEVEL = 7;

	/**
	 * The tag argument is ignored, so the result depends on level alone.
	 */
	public static boolean isLoggable (String tag, int level) {
		return LOG_LEVEL <= level;
	}

	public static void v(final String tag, final String msg) {
	}

	public static void v(final String tag, final String msg, final Throwable throwable) {
	}

	public static void d(final String tag, final String msg) {
	}

	public static void d_console_only(final String tag, final String msg) {
	}

	public static void d(final String tag, final String msg, final Throwable throwable) {
	}

	public static void i(final String tag, final String msg) {
	}

	public static void i_console_only(final String tag, final String msg) {
	}

	public static void i(final String tag, final String msg, final Throwable throwable) {
	}

	public static void w(final String tag, final String msg) {
	}

	public static void w(final String tag, final String msg, final Throwable throwable) {
	}

	public static void w(final String tag, final Throwable throwable) {
	}

	public static void e(final String tag, final String msg) {
	}

	public static void e_console_only(final String tag, final String msg, final Throwable throwable) {
	}

	public static void e(final String tag,  final String msg, final Throwable throwable) {
	}
}
