package jp.ne.wi2.psa.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The one app-wide progress dialog: a spinner that blocks the screen until dismissDialog(). Only
 * one is shown at a time; show() for another screen replaces it.
 */
public class CustomProgressDialog {

    private static Dialog dialog;
    private static Context ownerContext;

    private CustomProgressDialog() {
    }

    /**
     * Shows the spinner over context. A second show() for the same screen keeps the one already
     * up. A null, finishing or destroyed activity shows nothing.
     */
    public static void show(Context context) {
        if (context == null) {
            return;
        }
        // Identity match with the context of the spinner already shown.
        if (dialog != null && dialog.isShowing() && ownerContext == context) {
            return;
        }
        // Runs before the activity check, so a spinner for another screen is closed even when no
        // new one can be shown.
        dismissDialog();
        // Showing a dialog on a finishing or destroyed activity throws
        // WindowManager.BadTokenException.
        if (context instanceof Activity
                && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return;
        }
        Dialog progress = new Dialog(context);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout frame = new FrameLayout(context);
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        frame.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progress.setContentView(frame);
        Window window = progress.getWindow();
        if (window != null) {
            // Transparent, so only the spinner shows, without the dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back and outside taps do not close it; the running task calls dismissDialog().
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        dialog = progress;
        ownerContext = context;
    }

    /**
     * Closes the spinner if one is up; safe to call when none is.
     */
    public static void dismissDialog() {
        // Statics are cleared before dismissing, so a later show() never finds a dead dialog, even
        // when dismiss fails.
        Dialog current = dialog;
        dialog = null;
        ownerContext = null;
        if (current == null) {
            return;
        }
        try {
            if (current.isShowing()) {
                current.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // The owning window is already gone (its activity was destroyed).
        }
    }
}
