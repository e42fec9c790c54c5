/*
 * Keeps a process-wide map from session id to its uploader, with every method synchronized on the
 * class. removeStaleUploaders keeps the entry named after the current event directory and drops
 * any other entry whose uploader is null or not running. Running uploaders of older sessions
 * therefore stay until a later call finds them stopped.
 */
package io.repro.android.eventchunk;

import io.repro.android.Logger;
import io.repro.android.Session;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EventChunkUploaderList {
    private static final Map<String, EventChunkUploader> uploaders = new HashMap<>();

    public static synchronized EventChunkUploader getUploader(String sessionId) {
        return uploaders.get(sessionId);
    }

    public static synchronized void removeStaleUploaders() {
        File eventDir = Session.getCurrentEventDir();
        String sessionId = (eventDir != null) ? eventDir.getName() : null;

        Iterator<Map.Entry<String, EventChunkUploader>> it =
                uploaders.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, EventChunkUploader> entry = it.next();
            String uploaderName = entry.getKey();

            // The current session's uploader is never removed here, even when it has stopped. With
            // no current event directory, sessionId is null and every entry is checked.
            if (uploaderName != null && uploaderName.equals(sessionId)) continue;

            EventChunkUploader uploader = entry.getValue();

            if (uploader == null || !uploader.isRunning()) {
                Logger.debug("EventChunkUploaderList: will delete old chunk uploader, " + "name: " + uploaderName);
                it.remove();
            }
        }
    }

    public static synchronized void addUploader(String sessionId, EventChunkUploader uploader) {
        uploaders.put(sessionId, uploader);
    }

    public static synchronized void removeUploader(String sessionId) {
        uploaders.remove(sessionId);
    }
}
