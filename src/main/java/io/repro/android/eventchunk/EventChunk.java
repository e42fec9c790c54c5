/*
 * Gathers the event files of one upload pass into a single payload. Each file is parsed, its
 * tracked_at value is replaced with the result of TimeFixer.fix against the session start time,
 * and the event is appended to an array. Files that parse to null, get no fixed time, or raise a
 * JSON error are passed to Util.delete, while a file that cannot be opened is only logged. While
 * reading, the chunk notes whether any event is a user-profile event or the move-to-background
 * event. toJson then wraps the context, the events and, when a user event was seen, the session's
 * user JSON.
 */
package io.repro.android.eventchunk;

import io.repro.android.DebugLog;
import io.repro.android.Logger;
import io.repro.android.Session;
import io.repro.android.Util;
import io.repro.android.time.TimeFixer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventChunk {
    /**
     * Names that make toJson attach the user JSON, matched as exact strings against each event's
     * name.
     */
    private static final Set<String> userProfileEvents = new HashSet<String>() {
        {
            add("___repro___move_to_foreground");
            add("___repro___set_user_profile");
        }
    };

    private JSONObject context;
    private JSONArray events = new JSONArray();

    /**
     * Indicates if this chunk includes at least one of the events that have user information in the data.
     * There are two such events: "move to foreground" and "set user profile".
     */
    private boolean hasUserEvent = false;

    /**
     * Indicates if this chunk includes the "move to background" which indicates that the app has
     * been sent to the background.
     */
    boolean movedToBackground = false;

    EventChunk(File[] files, JSONObject context, long startTime) {
        this.context = context;

        for (File innerEventFile : files) {
            try {
                FileInputStream stream = new FileInputStream(innerEventFile);
                JSONObject json = Util.readJson(stream);

                if (json == null) {
                    Logger.debug("EventChunk: failed to load json from event file.");
                    Util.delete(innerEventFile);
                    continue;
                }

                // Obtain "fixed" time
                String fixedTime = TimeFixer.fix(
                        json.getString("tracked_at"),
                        startTime);

                if (fixedTime == null || fixedTime.isEmpty()) {
                    Logger.debug("EventChunk: failed to get fixed time.");
                    Util.delete(innerEventFile);
                    continue;
                }

                json.put("tracked_at", fixedTime);

                String eventName = json.getString("name");

                // Both guards keep a flag true once it is set, so a later event with another name
                // cannot reset it.
                if (!hasUserEvent) {
                    hasUserEvent = userProfileEvents.contains(eventName);
                }

                if (!movedToBackground) {
                    movedToBackground = eventName.equals("___repro___move_to_background");
                }

                events.put(json);
            } catch (FileNotFoundException e) {
                // A file that cannot be opened is skipped without being passed to Util.delete.
                DebugLog.log("EventFileUtil: Failed to load an event file.", e);
            } catch (JSONException | NullPointerException e) {
                Logger.warn("EventFileUtil: Failed to get data from json.", e);
                Util.delete(innerEventFile);
            }
        }
    }

    JSONObject toJson() {
        try {
            return new JSONObject() {
                {
                    put("context", context);
                    put("events", events);
                    if (hasUserEvent) {
                        put("user", Session.getUserJson());
                    }
                }
            };
        } catch (JSONException e) {
            DebugLog.log("Failed to build event chunk json.", e);
            // Null makes the uploader skip the HTTP call and treat the chunk as Failed.
            return null;
        }
    }

    boolean hasEvents() {
        return (events.length() != 0);
    }
}
