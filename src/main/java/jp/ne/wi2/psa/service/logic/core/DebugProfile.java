/*
 * Keeps two debug settings, the name of the log file being written and a location timeline count,
 * in static fields backed by a private SharedPreferences file. Each setter marks its key dirty,
 * and flush writes only the dirty keys and then clears the set. Class initialisation runs load,
 * which reads the stored values (or the defaults SDFILE_1 and 0) through the setters, so both keys
 * become dirty and are written back by the flush at the end of load. The static block then sets
 * the count to 0 without marking it dirty, so the in-memory count starts at 0 while the stored
 * value stays until the next set and flush.
 */
package jp.ne.wi2.psa.service.logic.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;

public final class DebugProfile {

    private enum Key {
        HOW_TO_TIMELINE_LIST,
        WRITING_LOG_FILE,
        LOCATION_TIMELINE_COUNT,
    }

    private static final String DEBUG_PROFILE_NAME = "debug_preference";
    private static final String LOG_TAG = DebugProfile.class.getSimpleName();

    /**
     * The enum constant names are the preference keys, so renaming a constant leaves values stored
     * under the old name unread.
     */
    private static final String KEY_WRITING_LOG_FILE = Key.WRITING_LOG_FILE.toString();
    private static final String KEY_LOCATION_TIMELINE_COUNT = Key.LOCATION_TIMELINE_COUNT.toString();

    private static String writingLogFile;
    private static int locationTimelineCount;

    /**
     * A synchronized EnumSet: flush and load lock on it explicitly, and addDirties relies on the
     * set's own lock, which is the same object, so a setter cannot add a key while flush holds it.
     */
    private static Set<Key> dirties;

    static {
        init();
        // This runs after load has finished, so it overrides the count that was just loaded, and
        // it does so without marking the key dirty.
        locationTimelineCount = 0;
    }

    private DebugProfile() {
    }

    public static String getWritingLogFile() {
        return writingLogFile;
    }

    public static void setWritingLogFile(final String writingLogFile) {
        addDirties(Key.WRITING_LOG_FILE);
        DebugProfile.writingLogFile = writingLogFile;
    }

    public static int getLocationTimelineCount() {
        return locationTimelineCount;
    }

    public static void setLocationTimelineCount(final int locationTimelineCount) {
        addDirties(Key.LOCATION_TIMELINE_COUNT);
        DebugProfile.locationTimelineCount = locationTimelineCount;
    }

    public static void flush() {
        synchronized (dirties) {
            // With nothing dirty, no editor is created and nothing is written.
            if (dirties.isEmpty()) return;

            final Context context = PSAApp.getInstance().getApplicationContext();
            final SharedPreferences preference = context.getSharedPreferences(DEBUG_PROFILE_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preference.edit();

            if (dirties.contains(DebugProfile.Key.WRITING_LOG_FILE)) {
                // An empty file name is not written, so the previously stored name stays in the
                // preferences.
                if (DebugProfile.getWritingLogFile().length() > 0) {
                    editor.putString(KEY_WRITING_LOG_FILE, DebugProfile.getWritingLogFile());
                }
            }
            if (dirties.contains(DebugProfile.Key.LOCATION_TIMELINE_COUNT)) {
                editor.putInt(KEY_LOCATION_TIMELINE_COUNT, DebugProfile.getLocationTimelineCount());
            }

            // The dirty set is cleared before apply, which queues the write asynchronously. A
            // later setter therefore marks its key dirty again for the next flush.
            clearDirties();
            editor.apply();
        }
    }

    //==============================================================================================
    // Private Methods
    //==============================================================================================
    private static void setDirties(final Set<Key> dirties) {
        DebugProfile.dirties = dirties;
    }

    private static void addDirties(final Key dirty) {
        dirties.add(dirty);
    }

    private static void clearDirties() {
        dirties.clear();
    }

    private static void init() {
        setDirties(Collections.synchronizedSet(EnumSet.noneOf(Key.class)));
        load();
    }

    private static void load() {
        // flush, called below, takes this same lock again; Java monitors are reentrant, so the
        // nested lock does not block.
        synchronized (dirties) {
            dirties.clear();

            try {
                final Context context = PSAApp.getInstance().getApplicationContext();

                final Context activityContext = PSAApp.getInstance().getApplicationContext();
                final SharedPreferences sharedPreferences = activityContext.getSharedPreferences(DEBUG_PROFILE_NAME, Context.MODE_PRIVATE);

                if (sharedPreferences.contains(KEY_WRITING_LOG_FILE)) {
                    setWritingLogFile(sharedPreferences.getString(KEY_WRITING_LOG_FILE, DebugLog.SDFILE_1));
                } else {
                    // With no stored name, the first of the two log files is used.
                    setWritingLogFile(DebugLog.SDFILE_1);
                }
                if (sharedPreferences.contains(KEY_LOCATION_TIMELINE_COUNT)) {
                    setLocationTimelineCount(sharedPreferences.getInt(KEY_LOCATION_TIMELINE_COUNT, 0));
                } else {
                    setLocationTimelineCount(0);
                }

                // The setters above marked both keys dirty, so this writes the loaded or default
                // values back and leaves the set empty.
                flush();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e_console_only(LOG_TAG, "Can't Access debug profile: ", e);
            }
        }
    }
}
