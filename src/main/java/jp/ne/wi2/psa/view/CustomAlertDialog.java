package jp.ne.wi2.psa.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;

/**
 * The app's message dialogs: an OK dialog, an OK/Cancel dialog and an OK dialog that finishes its
 * activity. Each shown dialog is remembered with the context it was made for, so
 * dismissDialog(context) can close what is still open for a screen that goes away.
 */
public class CustomAlertDialog extends AlertDialog {

    /** Dialogs currently shown, in the order they were shown. */
    private static final List<CustomAlertDialog> showingDialogs = new ArrayList<>();

    /** The context passed to the factory (getContext() returns a themed wrapper of it). */
    private final Context ownerContext;

    protected CustomAlertDialog(Context context) {
        super(context);
        // Kept for the identity match in dismissDialog.
        this.ownerContext = context;
    }

    /**
     * OK dialog with a message; OK only closes it. Cancelable.
     */
    public static CustomAlertDialog createDefaultDialog(Context context, String message) {
        return createDefaultDialog(context, null, message, true, null);
    }

    /**
     * OK dialog with a message; OK calls listener (when not null) and closes it. Cancelable, in
     * which case listener is not called.
     */
    public static CustomAlertDialog createDefaultDialog(Context context, String message,
            DialogInterface.OnClickListener listener) {
        return createDefaultDialog(context, null, message, true, listener);
    }

    public static CustomAlertDialog createDefaultDialog(Context context, String message,
            boolean cancelable, DialogInterface.OnClickListener listener) {
        return createDefaultDialog(context, null, message, cancelable, listener);
    }

    /**
     * OK dialog with a title (none when null) and a message. With cancelable false, back and
     * taps outside do nothing, so OK is the only way out.
     */
    public static CustomAlertDialog createDefaultDialog(Context context, String title, String message,
            boolean cancelable, DialogInterface.OnClickListener listener) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // Touch-outside follows cancelable, so a non-cancelable dialog can only be left through a
        // button.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setButton(BUTTON_POSITIVE, ResourceUtil.getString(R.string.dialog_button_ok), listener);
        return dialog;
    }

    /**
     * OK/Cancel dialog; each button calls its listener (when not null) and closes the dialog.
     */
    public static CustomAlertDialog createOkCancelDialog(Context context, String title, String message,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        CustomAlertDialog dialog = createDefaultDialog(context, title, message, true, okListener);
        // The dialog stays cancelable; back or an outside tap closes it without calling
        // cancelListener.
        dialog.setButton(BUTTON_NEGATIVE, ResourceUtil.getString(R.string.dialog_button_cancel), cancelListener);
        return dialog;
    }

    /**
     * OK dialog whose OK finishes activity. It cannot be canceled, so the activity always ends.
     */
    public static CustomAlertDialog createDefaultFinishDialog(Activity activity, String message) {
        return createDefaultFinishDialog(activity, null, message);
    }

    public static CustomAlertDialog createDefaultFinishDialog(final Activity activity, String title, String message) {
        return createDefaultDialog(activity, title, message, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
    }

    /**
     * Dismisses every dialog still shown that was made for context.
     */
    public static void dismissDialog(Context context) {
        // Iterates over a copy because dismiss() leads to onStop, which removes the dialog from
        // showingDialogs; removing from the list being iterated would throw
        // ConcurrentModificationException.
        for (CustomAlertDialog dialog : new ArrayList<>(showingDialogs)) {
            // Compared by identity with the factory's context, not getContext(), which is a themed
            // wrapper and would never match.
            if (dialog.ownerContext == context) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // A second show() of the same dialog is not added twice, so the single removal in onStop
        // clears it.
        if (!showingDialogs.contains(this)) {
            showingDialogs.add(this);
        }
    }

    @Override
    protected void onStop() {
        // Runs on every dismissal, whether from a button, cancel or dismissDialog.
        super.onStop();
        // Without this removal the static list would keep dismissed dialogs, and through them
        // their contexts, alive.
        showingDialogs.remove(this);
    }
}
