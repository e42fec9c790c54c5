// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Corrects event times before upload. An event of a session can't predate the session, so a time
 * earlier than the session start (the device clock was set back meanwhile) is moved up to the
 * start.
 */
public final class TimeFixer {
    private TimeFixer() {
    }

    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @param trackedAt the event time as the SDK writes it ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", UTC)
     * @param startTime the session start in epoch milliseconds
     * @return the corrected time in the same format, or null if trackedAt can't be read
     */
    public static String fix(String trackedAt, long startTime) {
        if (trackedAt == null || trackedAt.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = newFormat();
        Date tracked;
        try {
            tracked = format.parse(trackedAt);
        } catch (ParseException e) {
            return null;
        }
        if (tracked.getTime() < startTime) {
            tracked = new Date(startTime);
        }
        return format.format(tracked);
    }
}
