// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android;

/**
 * Whether the user allows tracking. This app never opts out, so the flag stays on.
 */
public final class OptIn {
    private static volatile boolean optedIn = true;

    private OptIn() {
    }

    public static boolean isOptedIn() {
        return optedIn;
    }
}
