// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call, plus the session state Repro keeps in it.
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current session (one per Repro.setup): its id, its event directory
 * (files/io.repro.android/events/&lt;session id&gt;, holding context.json and the event files), its
 * start time and per-event counts, and the user the events belong to.
 */
public final class Session {
    private static final String PREFS = "io.repro.android";
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String PREF_USER_ID = "user_id";

    private static String sessionId;
    private static File eventDir;
    private static long startTime;
    private static final Map<String, Integer> eventCounts = new HashMap<>();
    private static final Map<String, Object> userProfiles = new LinkedHashMap<>();

    private Session() {
    }

    /**
     * Starts a new session: a new id in Config and a new event directory with its context.json.
     * Returns false if the SDK has no context or the directory can't be made.
     */
    static synchronized boolean start() {
        Context context = AppContext.getContext();
        if (context == null) {
            Logger.error("Session: no context; call Repro.setup first.");
            return false;
        }
        String id = UUID.randomUUID().toString();
        File dir = new File(new File(context.getFilesDir(), "io.repro.android/events"), id);
        if (!dir.mkdirs()) {
            Logger.error("Session: failed to make the event directory " + dir);
            return false;
        }
        sessionId = id;
        eventDir = dir;
        startTime = System.currentTimeMillis();
        eventCounts.clear();
        Config.setSessionId(id);
        try {
            Util.writeJson(getContextJson(id), new File(dir, "context.json"), false);
        } catch (IOException e) {
            Logger.warn("Session: failed to write context.json.", e);
        }
        Logger.debug("Session: started " + id);
        return true;
    }

    public static synchronized File getCurrentEventDir() {
        return eventDir;
    }

    static synchronized long getStartTime() {
        return startTime;
    }

    /** How many times this event name has now been tracked in the session, this one included. */
    static synchronized int nextSequence(String eventName) {
        Integer count = eventCounts.get(eventName);
        int next = (count == null) ? 1 : count + 1;
        eventCounts.put(eventName, next);
        return next;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A random id made on first use and kept in the SDK's preferences; null before setup. */
    static synchronized String getDeviceId() {
        Context context = AppContext.getContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }

    static synchronized void setUserId(String userId) {
        Context context = AppContext.getContext();
        if (context == null) {
            Logger.error("Session: no context; the user id is not kept.");
            return;
        }
        prefs(context).edit().putString(PREF_USER_ID, userId).apply();
    }

    static synchronized String getUserId() {
        Context context = AppContext.getContext();
        return context == null ? null : prefs(context).getString(PREF_USER_ID, null);
    }

    /** A null value removes the profile. */
    static synchronized void setUserProfile(String key, Object value) {
        if (value == null) {
            userProfiles.remove(key);
        } else {
            userProfiles.put(key, value);
        }
    }

    /**
     * Device, app and user facts sent with every chunk; null before setup or if it can't be built.
     */
    public static synchronized JSONObject getContextJson(String sessionId) {
        Context context = AppContext.getContext();
        if (context == null || sessionId == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("session_id", sessionId);
            if (sessionId.equals(Session.sessionId)) {
                json.put("session_started_at", AppContext.formatDate(new Date(startTime)));
            }
            json.put("device_id", getDeviceId());
            json.put("user_id", getUserId() == null ? JSONObject.NULL : getUserId());
            json.put("platform", "android");
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("api_level", Build.VERSION.SDK_INT);
            json.put("model", Build.MODEL);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("app_id", context.getPackageName());
            json.put("app_version", appVersion(context));
            json.put("locale", Locale.getDefault().toString());
            json.put("time_zone", TimeZone.getDefault().getID());
            json.put("push_enabled", Config.isPushNotificationEnabled());
            return json;
        } catch (JSONException e) {
            Logger.warn("Session: failed to build the context json.", e);
            return null;
        }
    }

    private static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The user of the session with the profiles set so far; sent with chunks that carry a
     * foreground or set-user-profile event.
     */
    public static synchronized JSONObject getUserJson() {
        try {
            JSONObject json = new JSONObject();
            String userId = getUserId();
            json.put("user_id", userId == null ? JSONObject.NULL : userId);
            json.put("device_id", getDeviceId());
            JSONObject profiles = new JSONObject();
            for (Map.Entry<String, Object> entry : userProfiles.entrySet()) {
                profiles.put(entry.getKey(), entry.getValue());
            }
            json.put("user_profiles", profiles);
            return json;
        } catch (JSONException e) {
            Logger.warn("Session: failed to build the user json.", e);
            return null;
        }
    }
}
