package io.repro.android.message.event;

import io.repro.android.AppContext;
import io.repro.android.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Helper class for event file-related operations.
 */
public class EventFileUtil {
    /**
     * Returns a list of event files in the specified directory.
     * @param dir a directory can contain event files
     * @return a list of event files, or null if any error occurs
     */
    public static synchronized File[] listEventFiles(File dir) {
        // Callers must handle a null result, which means the directory is missing or was null.
        // listFiles can also return null on an I/O error.
        if(dir == null || !dir.exists()) {
            Logger.error("EventFileUtil: The specified directory is null or non-existent.");
            return null;
        }

        File[] eventFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // event files are on read-only mode and its filename starts with 'event_'
                // (read from the owner's write bit: canWrite() answers true to root whatever the mode)
                try {
                    return !Files.getPosixFilePermissions(pathname.toPath()).contains(PosixFilePermission.OWNER_WRITE)
                            && pathname.getName().startsWith("event_");
                } catch (IOException e) {
                    return false;
                }
            }
        });

        return eventFiles;
    }

    /**
     * Counts files that already exist for the same event name. The trailing "_" keeps one name
     * from matching another name that extends it.
     */
    private static int countEventFiles(final Event event, File dir) {
        String[] eventFiles = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("event_" + AppContext.toFileNamePart(event.getName()) + "_");
            }
        });

        return eventFiles != null ? eventFiles.length : 0;
    }

    /**
     * Writes an event file in the specified directory.
     * @param event an event writes to the file
     * @param dir a directory contains the event file
     */
    public static synchronized void writeEventFile(Event event, File dir) {
        if(event == null) {
            Logger.error("EventFileUtil: The event must not be null.");
            return;
        }

        if(dir == null || !dir.exists()) {
            Logger.error("EventFileUtil: The destination directory for the event file does not exist or null.");
            return;
        }

        // The next number is count + 1. With files 001 and 002 present, the new file is
        // event_<name>_003.json. If a lower-numbered file has been removed, the count drops, so
        // numbers already taken by existing files are skipped.
        int fileNum = countEventFiles(event, dir);
        fileNum += 1;
        while(new File(dir, String.format(Locale.US, "event_%s_%03d.json",
                AppContext.toFileNamePart(event.getName()), fileNum)).exists()) {
            fileNum += 1;
        }

        // The limit of 999 keeps the counter within the three digits of "%03d".
        if(fileNum > 999) {
            Logger.error("EventFileUtil: Reached maximum number of files.");
            return;
        }

        String fileNumStr = String.format(Locale.US, "%03d", fileNum);
        String fileName = String.format(Locale.US,
                                        "event_%s_%s.json",
                                        AppContext.toFileNamePart(event.getName()),
                                        fileNumStr);

        // toJson is called under the class lock, so writes for the same name cannot race on the
        // file number.
        JSONObject eventJson = event.toJson();

        File file = new File(dir, fileName);

        try {
            // The true flag is passed through to writeJsonToFile. Write failures are only logged,
            // so the event is dropped.
            AppContext.writeJsonToFile(eventJson, file, true);
        } catch (IOException e) {
            Logger.error("EventFileUtil: Failed to write an event file.", e);
        }
    }

}
