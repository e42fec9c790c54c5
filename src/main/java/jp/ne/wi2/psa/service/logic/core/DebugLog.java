/*
 * Locates a debug directory under the app's internal files directory and deletes the two named log
 * files in it. Every public helper goes through selectLogFileDirectory, which returns null once
 * the shared enable flag is off. That method switches the flag off the first time the files
 * directory is missing or not writable, so later calls skip the file work.
 */
package jp.ne.wi2.psa.service.logic.core;

import android.content.Context;

import java.io.File;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;

public class DebugLog {

    private static final String LOG_TAG = DebugLog.class.getSimpleName();

    public static final String LOGDIR = "/debug";
    public static final String SDFILE_1 = "debug_log_1.txt";    //使用するLogファイル
    public static final String SDFILE_2 = "debug_log_2.txt";
    private static final int MAX_FILE_SIZE = (5 * 1000 * 1000);    //logファイルサイズ

    /**
     * Starts true and is only ever set false, in selectLogFileDirectory; nothing here sets it back
     * to true.
     */
    private static boolean enable = true;

    public static void put(final String log) {
    }

    public static void putByCommonLog(final String log) {

    }

    private static void put(final String logType, final String log) {
    }

    // デバッグログ書き出しディレクトリ
    public static File selectLogFileDirectory() {
        if(!enable){
            return null;
        }
        final Context context = PSAApp.getContext();
        final File writeDir = context.getFilesDir();
        // The directory path is only built here, not created, so callers check exists() or call
        // mkdir_p first.
        if(writeDir != null && writeDir.canWrite()){
            return new File(PSAApp.getContext().getFilesDir() + LOGDIR);
        } else {
            enable = false;
            Log.i_console_only(LOG_TAG, "Can't write debug log directory." + writeDir);
            return null;
        }
    }

    /**
     * Each file is deleted only when the debug directory exists; a file that is already missing is
     * skipped.
     */
    public static void clear() {
        File sdDir = DebugLog.selectLogFileDirectory();
        if (sdDir != null && sdDir.exists()) {
            clear(SDFILE_1);
            clear(SDFILE_2);
        }
    }

    public static void clear(final String sdfile) {
        File sdDir = DebugLog.selectLogFileDirectory();
        if (sdDir != null && sdDir.exists()) {
            File file = new File(sdDir, sdfile);
            if (file.exists()) file.delete();
        }
    }

    public static boolean isExists() {
        File sdDir = DebugLog.selectLogFileDirectory();
        return sdDir != null && sdDir.exists();
    }

    /**
     * Returns true when the path already exists or mkdirs creates it, and false only when creation
     * failed, which is also logged.
     */
    public static boolean mkdir_p(final File path) {
        if (!path.exists()) {
            if (!path.mkdirs()) {
                Log.d_console_only(LOG_TAG, "Can't make directory: " + path.toString());
                return false;
            }
        }
        return true;
    }

}
