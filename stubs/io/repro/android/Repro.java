// Stand-in for the Repro analytics / in-app message SDK (io.repro.android, not served): only the
// members this app calls. It joins the first-commit SDK classes: tracked events become EventImpl
// files that EventChunkUploader sends, triggers of the fetched in-app messages are matched
// against them, and a matching message is shown (HTML markup through MarkupStore).
package io.repro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import io.repro.android.eventchunk.EventChunkUploader;
import io.repro.android.eventchunk.EventChunkUploaderList;
import io.repro.android.http.request.HttpClient2;
import io.repro.android.http.request.HttpRequest2;
import io.repro.android.http.response.HttpResponse2;
import io.repro.android.message.event.Event;
import io.repro.android.message.event.EventFileUtil;
import io.repro.android.message.event.EventImpl;
import io.repro.android.message.markup.MarkupStore;
import io.repro.android.message.panel.InAppMessage;
import io.repro.android.message.panel.MessagePanel;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point. Every call returns at once; the work (event files, uploads, message
 * fetches, trigger matching) runs in order on one SDK thread, and panels are shown on the main
 * thread over the resumed activity.
 */
public final class Repro {
    private static final String PUSH_PREFS = "io.repro.android.push";
    private static final String PREF_RECEIVED = "received_notification_ids";
    /** The push key carrying Repro's notification id (HomeActivity reads it too). */
    private static final String KEY_NOTIFICATION_ID = "repro";
    /** Standard pushes (shown by the SDK itself) carry their text under this key. */
    static final String KEY_STANDARD_BODY = "rpr_body";

    /** The app's resource setting that names the endpoint (see {@link Config#setBaseUrl(String)}). */
    private static final String ENDPOINT_SETTING = "repro_endpoint";

    private static final ExecutorService worker = Util.createExecutor("io.repro.android.Repro");

    /** Only touched on the worker thread. */
    private static List<InAppMessage> messages = Collections.emptyList();
    private static String messagesLoadedFor;

    private static long lastEventMillis;
    private static WeakReference<Application> registeredApp = new WeakReference<>(null);
    private static WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    private Repro() {
    }

    //
    // Setup
    //

    /**
     * Starts the SDK for this app with its SDK token: a new session, a foreground event, and the
     * in-app message list if an endpoint is set (see {@link Config#setBaseUrl(String)}); unless one
     * is set, the app's resource setting "repro_endpoint" names it.
     */
    public static void setup(Application application, String token) {
        if (application == null || token == null || token.isEmpty()) {
            Logger.error("Repro: setup needs an application and an SDK token.");
            return;
        }
        AppContext.setContext(application.getApplicationContext());
        Config.setToken(token);
        int endpoint = application.getResources().getIdentifier(ENDPOINT_SETTING, "string", application.getPackageName());
        if (Config.getBaseUrl() == null && endpoint != 0) {
            Config.setBaseUrl(application.getString(endpoint));
        }
        watchActivities(application);
        if (!Session.start()) {
            return;
        }
        record("___repro___move_to_foreground", Event.EventType.EventTypeInternalMoveToForeground, null);
    }

    public static void enablePushNotification() {
        Config.setPushNotificationEnabled(true);
    }

    private static synchronized void watchActivities(Application application) {
        if (registeredApp.get() == application) {
            return;
        }
        registeredApp = new WeakReference<>(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivity.get() == activity) {
                    resumedActivity = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    //
    // Tracking and user profiles
    //

    /** Tracks a custom event; the properties are copied, so the caller may reuse its map. */
    public static void track(String name, Map<String, Object> properties) {
        if (name == null || name.isEmpty()) {
            Logger.error("Repro: an event needs a name; dropped.");
            return;
        }
        record(name, Event.EventType.EventTypeCustom,
                properties == null ? null : new HashMap<>(properties));
    }

    public static void setUserID(String userId) {
        Session.setUserId(userId);
    }

    public static String getDeviceID() {
        return Session.getDeviceId();
    }

    /** Null removes the profile. */
    public static void setStringUserProfile(String key, String value) {
        setUserProfile(key, "string", value);
    }

    public static void setIntUserProfile(String key, int value) {
        setUserProfile(key, "int", value);
    }

    private static void setUserProfile(String key, String type, Object value) {
        if (key == null || key.isEmpty()) {
            Logger.error("Repro: a user profile needs a key; dropped.");
            return;
        }
        Session.setUserProfile(key, value);
        Map<String, Object> properties = new HashMap<>();
        properties.put("key", key);
        properties.put("type", type);
        properties.put("value", value);
        record("___repro___set_user_profile", Event.EventType.EventTypeInternalSetUserProfile, properties);
    }

    //
    // Push notifications
    //

    /** The FCM token goes up with the next chunks' context "extras". */
    public static void setPushRegistrationID(String token) {
        InternalExtras.setFcmToken(token);
    }

    public static void trackNotificationOpened(String notificationId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("notification_id", notificationId);
        record("___repro___open_push_notification", Event.EventType.EventTypeInternalOpenPushNotification, properties);
    }

    /**
     * True for a Repro push with a custom payload, which the app shows itself; false for standard
     * pushes (they carry "rpr_body" and the SDK shows them) and for pushes that are not Repro's.
     */
    public static boolean applicationShouldHandlePushNotification(Context context, Bundle extras) {
        return extras != null && extras.containsKey(KEY_NOTIFICATION_ID)
                && !extras.containsKey(KEY_STANDARD_BODY);
    }

    /** Pushes are told apart by their Repro notification id; one without an id is never "seen". */
    public static synchronized boolean isAlreadyReceivedPushNotification(Context context, Bundle extras) {
        String id = extras == null ? null : extras.getString(KEY_NOTIFICATION_ID);
        if (id == null || context == null) {
            return false;
        }
        return receivedIds(context).contains(id);
    }

    public static synchronized void markPushNotificationReceived(Context context, Bundle extras) {
        String id = extras == null ? null : extras.getString(KEY_NOTIFICATION_ID);
        if (id == null || context == null) {
            return;
        }
        Set<String> ids = new HashSet<>(receivedIds(context));
        ids.add(id);
        context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet(PREF_RECEIVED, ids).apply();
    }

    private static Set<String> receivedIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE);
        return prefs.getStringSet(PREF_RECEIVED, Collections.<String>emptySet());
    }

    //
    // Events: file, upload, triggers
    //

    /**
     * Records an event of the current session. The time is taken now, and kept strictly rising so
     * no two events of a session share a time.
     */
    private static void record(final String name, final Event.EventType type, final Map<String, Object> properties) {
        if (!OptIn.isOptedIn()) {
            return;
        }
        final File dir = Session.getCurrentEventDir();
        final String sessionId = Config.getSessionId();
        if (dir == null || sessionId == null) {
            Logger.warn("Repro: not set up; event dropped: " + name);
            return;
        }
        final Date trackedAt = nextEventTime();
        final int sequence = Session.nextSequence(name);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                EventImpl event = new EventImpl.Builder()
                        .setName(name)
                        .setType(type)
                        .setSequence(sequence)
                        .setTimestamp(trackedAt)
                        .setProperties(properties)
                        .build();
                EventFileUtil.writeEventFile(event, dir);
                if (sessionId.equals(Config.getSessionId())) {
                    startUploader(dir, sessionId);
                    dispatchTriggers(event);
                }
            }
        });
    }

    private static synchronized Date nextEventTime() {
        long now = System.currentTimeMillis();
        if (now <= lastEventMillis) {
            now = lastEventMillis + 1;
        }
        lastEventMillis = now;
        return new Date(now);
    }

    /** Starts the session's uploader unless it is running; without an endpoint the files wait. */
    private static void startUploader(File dir, String sessionId) {
        if (Config.Endpoint.eventsUrl() == null) {
            Logger.debug("Repro: no endpoint set; events stay on disk.");
            return;
        }
        synchronized (EventChunkUploaderList.class) {
            EventChunkUploaderList.removeStaleUploaders();
            EventChunkUploader uploader = EventChunkUploaderList.getUploader(sessionId);
            if (uploader == null) {
                uploader = new EventChunkUploader(dir, Config.getUploadInterval(), Session.getStartTime(), sessionId);
                EventChunkUploaderList.addUploader(sessionId, uploader);
            }
            if (!uploader.isRunning()) {
                uploader.setRunning(true);
                uploader.startUploads();
            }
        }
    }

    /** Shows the first in-app message whose trigger matches the event. Worker thread only. */
    private static void dispatchTriggers(Event event) {
        loadMessages();
        for (InAppMessage message : messages) {
            if (message.getTrigger() != null && message.getTrigger().matches(event)) {
                Logger.debug("Repro: trigger matched, message " + message.getId() + " for " + event);
                message.setContext(event);
                showMessage(message);
                return;
            }
        }
    }

    /**
     * Fetches the in-app message list once per session and endpoint. Worker thread only.
     */
    private static void loadMessages() {
        String url = Config.Endpoint.inAppMessagesUrl();
        if (url == null) {
            return;
        }
        String key = Config.getSessionId() + "|" + url;
        if (key.equals(messagesLoadedFor)) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Repro-SDK-Token", Config.getToken());
        HttpRequest2 request = new HttpRequest2.Builder(HttpRequest2.HttpMethod.GET, url)
                .setHeaders(headers).setConnectTimeout(5000).setReadTimeout(5000).build();
        HttpResponse2 response;
        try {
            response = new HttpClient2().execute(request, 5000, false);
        } catch (IOException | IllegalStateException e) {
            Logger.warn("Repro: failed to fetch in-app messages.", e);
            return;
        }
        if (response == null || response.getStatusCode() < 200 || response.getStatusCode() >= 300
                || response.getBody() == null) {
            Logger.warn("Repro: in-app messages not fetched, status "
                    + (response == null ? "none" : String.valueOf(response.getStatusCode())));
            return;
        }
        List<InAppMessage> loaded = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(new String(response.getBody(), StandardCharsets.UTF_8));
            JSONArray array = json.optJSONArray("in_app_messages");
            for (int i = 0; array != null && i < array.length(); i++) {
                try {
                    loaded.add(new InAppMessage(array.getJSONObject(i), true));
                } catch (JSONException | IllegalArgumentException e) {
                    Logger.warn("Repro: skipped an in-app message that could not be read.", e);
                }
            }
        } catch (JSONException e) {
            Logger.warn("Repro: the in-app message list is not JSON.", e);
            return;
        }
        messages = loaded;
        messagesLoadedFor = key;
        // Markup is fetched when a trigger fires (MarkupStore.getMarkup) rather than prefetched: an
        // urgent fetch interrupts a running prefetch on the same worker thread and could inherit
        // that interrupt.
        MarkupStore.getInstance().removeStaleCache(loaded);
        Logger.debug("Repro: " + loaded.size() + " in-app message(s) loaded.");
    }

    /**
     * Control-group messages are only counted; HTML messages get their markup first (at most about
     * a second); the panel then goes up on the main thread. Worker thread only.
     */
    private static void showMessage(final InAppMessage message) {
        final MessagePanel panel = message.getPanel();
        if (panel == null) {
            return;
        }
        if (message.getKind() == InAppMessage.Kind.CONTROL_GROUP) {
            panel.setLoadState(MessagePanel.LoadState.LOADED_OK);
            trackShown(message);
            return;
        }
        String html = null;
        if (message.isHtml()) {
            MarkupStore.Markup markup = MarkupStore.getInstance().getMarkup(message);
            if (markup == null) {
                Logger.warn("Repro: no markup for message " + message.getId() + "; not shown.");
                panel.setLoadState(MessagePanel.LoadState.LOADED_FAILED);
                return;
            }
            html = markup.getHtmlWithSilverEgg();
        }
        final String markupHtml = html;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = resumedActivity.get();
                if (activity == null || activity.isFinishing()) {
                    Logger.debug("Repro: no activity in front; message " + message.getId() + " not shown.");
                    return;
                }
                if (markupHtml != null) {
                    showHtml(activity, message, markupHtml);
                } else {
                    showDialog(activity, message, panel);
                }
                panel.setLoadState(MessagePanel.LoadState.LOADED_OK);
                trackShown(message);
            }
        });
    }

    private static void showHtml(Activity activity, InAppMessage message, String html) {
        WebView webView = new WebView(activity);
        webView.loadDataWithBaseURL(Config.getBaseUrl(), html, "text/html", "UTF-8", null);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(webView);
        dialog.setCancelable(true);
        dialog.show();
    }

    private static void showDialog(final Activity activity, final InAppMessage message, final MessagePanel panel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(true);
        if (!panel.getHeader().isEmpty()) {
            builder.setTitle(panel.getHeader());
        }
        if (!panel.getBody().isEmpty()) {
            builder.setMessage(panel.getBody());
        }
        if (!panel.getCtaPrimaryText().isEmpty()) {
            builder.setPositiveButton(panel.getCtaPrimaryText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onButton(activity, message, panel.getCtaPrimaryButtonId(), panel.getCtaPrimaryEvent(), panel.getCtaPrimaryUrl());
                }
            });
        }
        if (!panel.getCtaSecondaryText().isEmpty()) {
            builder.setNegativeButton(panel.getCtaSecondaryText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onButton(activity, message, panel.getCtaSecondaryButtonId(), panel.getCtaSecondaryEvent(), panel.getCtaSecondaryUrl());
                }
            });
        }
        builder.show();
    }

    /** A button press is tracked, then its own event is tracked and its URL opened, if it has them. */
    private static void onButton(Activity activity, InAppMessage message, String buttonId, String event, String url) {
        Map<String, Object> properties = messageProperties(message);
        properties.put("button_id", buttonId);
        record("___repro___click_in_app_message_button", Event.EventType.EventTypeInternalClickInAppMessageButton, properties);
        if (event != null && !event.isEmpty()) {
            track(event, null);
        }
        if (url != null && !url.isEmpty()) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Logger.warn("Repro: nothing opens " + url, e);
            }
        }
    }

    private static void trackShown(InAppMessage message) {
        record("___repro___show_in_app_message", Event.EventType.EventTypeInternalShowInAppMessage, messageProperties(message));
    }

    private static Map<String, Object> messageProperties(InAppMessage message) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("message_id", message.getId());
        properties.put("variant_group_id", message.getVariantGroupId());
        properties.put("kind", message.getKind().name().toLowerCase(java.util.Locale.US));
        return properties;
    }
}
