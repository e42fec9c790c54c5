/*
 * Opens a URL from a tapped local notification. startActionWicertPushTap builds the service intent
 * carrying the URL, and onHandleIntent checks the action on the IntentService worker thread and
 * launches a view activity for it.
 */
package jp.ne.wi2.psa.background.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.ne.wi2.psa.common.log.Log;

public class LocalPushIntentService extends IntentService {
    private final String LOG_TAG = "LocalPushIntentService";

    private static final String WICERT_LOCAL_PUSH_TAP = "wicert_local_push_Tap";
    private static final String LP_URL = "lp_url";

    public LocalPushIntentService() {
        super("LocalPushIntentService");
    }

    /**
     * Only builds the intent; the caller must start it or wrap it, for example in a PendingIntent.
     */
    public static Intent startActionWicertPushTap(Context context, String url) {
        Intent intent = new Intent(context, LocalPushIntentService.class);
        intent.setAction(WICERT_LOCAL_PUSH_TAP);
        intent.putExtra(LP_URL, url);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (WICERT_LOCAL_PUSH_TAP.equals(action)) {
                final String url = intent.getStringExtra(LP_URL);
                handleActionWicertLocalPushTap(url);
            }
        }
    }

    private void handleActionWicertLocalPushTap(String url) {
        // Null or empty URLs are dropped. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
        // started from a service rather than an activity.
        if (url != null && url.length() > 0) {
            final Context context = getApplicationContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 起動前に500ms待機
            try {
                // The 500 ms pause blocks only the worker thread. If it is interrupted, the error
                // is logged and the activity is still started.
                Thread.sleep(500);
            } catch (InterruptedException iex) {
                Log.d(LOG_TAG, "handleActionWicertLocalPushTap sleep error:" + iex.getMessage());
            }
            startActivity(intent);
        }
    }
}
