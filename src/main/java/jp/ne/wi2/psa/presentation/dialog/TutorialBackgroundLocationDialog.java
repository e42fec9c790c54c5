/*
 * Shows a full-screen, non-cancelable dialog that sends the user to this app's page in the system
 * settings. getInstance hands out one shared instance, and show adds it under TAG only when it is
 * not already added. ButterKnife.bind in onCreateDialog wires the two buttons through the matching
 * ViewBinding class, and onDestroyView releases that binding. Both buttons end in dismiss, which
 * calls the listener captured in onAttach and then dismisses, but only while a fragment is found
 * under TAG.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;

/**
 * Background location tutorial (Android 11 and later, where "allow all the time" and precise
 * location can only be chosen in the app's settings screen). It keeps no preference: HomeActivity
 * shows it whenever those permissions are missing. Closing it tells the host activity.
 */
public class TutorialBackgroundLocationDialog extends DialogFragment {
    /**
     * Used as the fragment tag in show and as the lookup key in dismiss, so both must see the same
     * value.
     */
    public static String TAG = "TutorialBackgroundLocationDialog";

    /**
     * Assigned in onCreateDialog and released in onDestroyView, so it is null until a dialog has
     * been created.
     */
    private Unbinder unbinder;

    /**
     * Created lazily by getInstance and kept for the life of the process; show checks whether this
     * field is added, not whether this object is.
     */
    private static TutorialBackgroundLocationDialog instance;

    /**
     * Set only when the attaching context implements the listener interface; otherwise it stays
     * null and dismiss skips the callback.
     */
    private TutorialBackgroundLocationDialogListener listener;

    /**
     * One shared instance; show() reads the static field.
     */
    public static synchronized TutorialBackgroundLocationDialog getInstance() {
        if (instance == null) {
            instance = new TutorialBackgroundLocationDialog();
        }

        return instance;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the click listeners that bind installed; the binding throws if it is unbound
        // twice.
        unbinder.unbind();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TutorialBackgroundLocationDialogListener) {
            listener = (TutorialBackgroundLocationDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_background_location, null);
        // Binding requires positive_button and close_button in the inflated layout and throws if
        // either is missing.
        unbinder = ButterKnife.bind(this, view);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(null)
                .setTitle(null)
                .setView(view)
                .create();
        // Together with setCancelable(false) below, this blocks outside taps and the back key, so
        // the two buttons are the only way out.
        dialog.setCanceledOnTouchOutside(false);
        // Window features must be requested before the content view is installed, so this has to
        // stay here and not run after the dialog is shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Color value 0 is fully transparent, so only the inflated layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);

        setCancelable(false);

        return dialog;
    }

    /**
     * Opens this app's details screen in the system settings, then closes.
     */
    @OnClick(R.id.positive_button)
    void onPositiveButtonClick(View view) {
        Uri uri = Uri.fromParts("package", "jp.ne.wi2.psa", null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        // Starts the settings screen in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        dismiss();
    }

    @OnClick(R.id.close_button)
    void onCloseButtonClick(View view) {
        dismiss();
    }

    @Override
    public void dismiss() {
        // 表示中の場合、リスナー呼び出し
        FragmentManager fm = getFragmentManager();
        // Looks the dialog up by TAG instead of checking this object, so a late second tap after
        // the dialog has closed does nothing.
        Fragment fragment = (fm == null) ? null : fm.findFragmentByTag(TAG);
        if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
            // Runs only on a real dismissal, so the host hears at most once per showing.
            if (listener != null) {
                listener.onDismissTutorialBackgroundLocationDialog();
            }
            super.dismiss();
        }
    }

    public void show(FragmentManager fragmentManager) {
        // Stops a second show from adding the shared instance twice.
        if (!instance.isAdded()) {
            super.show(fragmentManager, TAG);
        }
    }

    /**
     * Implemented by the host activity so that it hears when either button closes the dialog.
     */
    public interface TutorialBackgroundLocationDialogListener {
        void onDismissTutorialBackgroundLocationDialog();
    }
}
