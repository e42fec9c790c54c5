/*
 * Shows a short in-app notice as a dialog pinned near the top of an activity's window, with an
 * optional title and a message, and closes it after three seconds. All callers share one instance,
 * so the stored notice id and the ringtone are shared state. present may be called from any
 * thread: it stores the notice id and posts to the main looper, and show runs there only for an
 * Activity that is not finishing. show then builds the view and dialog and starts a delayed
 * dismiss. It also sets a dismiss listener that cancels that timer, and a tap listener that runs
 * the caller's handler.
 */
package jp.ne.wi2.psa.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;

/**
 * アプリ内通知クラス.
 */
public class InAppNotification {
    private static final String TAG = "InAppNotification";
    private static final InAppNotification sharedInstance = new InAppNotification();
    /**
     * Display time in milliseconds: 1000 * 3 = 3000 ms before the delayed dismiss runs.
     */
    private static final int SHOW_DURATION = 1000 * 3; // 1000 * sec

    private Ringtone ringtone;
    private String noticeId = "";

    private InAppNotification(){
    }

    public static InAppNotification shared() {
        return sharedInstance;
    }

    /**
     * The id is written to the field before the post, so a tap reports whichever id the most
     * recent present call stored, even if an older notice is still on screen.
     */
    public void present(final Context context, final String title, final String message, String noticeId, final Runnable tapHandler) {
        this.noticeId = noticeId;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a live Activity gets past this check, which keeps the Activity casts in
                // show and createView valid. Any other context shows nothing.
                if (context instanceof Activity && ((Activity) context).isFinishing()
                        == false) {
                    InAppNotification.this.show(context, title, message, tapHandler);
                }
            }
        });
    }

    private void show(final Context context, final String title, final String message, final Runnable tapHandler) {
        final View view = createView(context, title, message);
        final AlertDialog notification = createDialog(context, view);

        // A Handler built without a looper uses the current thread's looper; show runs inside the
        // main-looper post, so the timer fires on the main thread.
        final Handler handler = new Handler();
        final Runnable dismissCallback = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "dismissCallback");
                // The activity may have started finishing, or the user may already have closed the
                // dialog, during the three seconds; either case skips dismiss.
                if (((Activity)context).isFinishing() == false && notification.isShowing()) {
                    notification.dismiss();
                }
            }
        };

        // This runs on every dismissal: timeout, tap, or back press (the dialog is cancelable).
        // Removing the pending callback stops a stale timer from firing after the dialog is gone.
        notification.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d(TAG, "Remove dismissCallback");
                stopSound();
                handler.removeCallbacks(dismissCallback);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null handler a tap does nothing and the dialog waits for the timeout.
                // Otherwise the handler runs, the dialog closes, then the activity, which must be
                // a HomeActivity, receives the stored notice id.
                if (tapHandler != null) {
                    tapHandler.run();
                    Log.d(TAG, "onClicked notification view");
                    if (notification.isShowing()) {
                        notification.dismiss();
                    }
                    ((HomeActivity)context).clickedPushNotice(noticeId);
                }
            }
        });

        notification.show();

        // The timer starts only after show, so the full three seconds count from when the dialog
        // appears.
        handler.postDelayed(dismissCallback, SHOW_DURATION);
    }

    private AlertDialog createDialog(final Context context, final View view) {
        final AlertDialog.Builder ret = new AlertDialog.Builder(
                context,
                R.style.InAppNotification);
        ret.setView(view);
        ret.setCancelable(true);
        AlertDialog dialog = ret.create();
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            final WindowManager.LayoutParams params = dialogWindow.getAttributes();
            // TOP gravity with y = 20 places the dialog 20 pixels below the top of the window
            // rather than centered.
            params.gravity = Gravity.TOP;
            params.y = 20;
            dialogWindow.setAttributes(params);
        }
        return dialog;
    }

    private View createView(final Context context, final String title, final String message) {
        final View ret = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_in_app_notification, null);
        final TextView titleView = (TextView) ret.findViewById(R.id.in_app_notification_title);
        final TextView messageView = (TextView) ret.findViewById(R.id.in_app_notification_message);
        // A null or empty title hides the title view with GONE, so it takes no space; the message
        // is always set.
        if (title == null || title.isEmpty()) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        messageView.setText(message);
        return ret;
    }

    /**
     * The ringtone is created on first use and reused on later calls.
     */
    private void playSound(Context context) {
        if (ringtone == null) {
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(context, notificationSound);
        }
        ringtone.play();
    }

    /**
     * Stopping does nothing if no ringtone was ever created.
     */
    private void stopSound() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }
}
