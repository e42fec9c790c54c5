// Stand-in for the Repro SDK (io.repro.android, not served): only the members this app and the
// first-commit SDK files call.
package io.repro.android;

import android.util.Log;

/**
 * SDK log output under the "Repro" tag.
 */
public final class Logger {
    private static final String TAG = "Repro";

    private Logger() {
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
