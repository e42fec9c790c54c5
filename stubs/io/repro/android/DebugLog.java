// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android;

import android.util.Log;

/**
 * Developer-only diagnostics, written under their own tag so they can be told from SDK logs.
 */
public final class DebugLog {
    private static final String TAG = "ReproDebug";

    private DebugLog() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message, Throwable t) {
        Log.d(TAG, message, t);
    }
}
