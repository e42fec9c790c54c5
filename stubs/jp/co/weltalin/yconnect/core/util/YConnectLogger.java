// Stand-in for YConnect's logger (YConnect SDK class missing from the first commit, not served):
// only the members this app calls.
package jp.co.weltalin.yconnect.core.util;

import android.util.Log;

/** Log output of the YConnect classes. */
public class YConnectLogger {

    private YConnectLogger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
