/*
 * Builds a full-screen, borderless, non-cancelable dialog from dialog_tutorial_write_settings.
 * ButterKnife binds its one button in onCreateDialog and unbinds it in onDestroyView. Callers take
 * the single shared object from getInstance and show it with show(FragmentManager), which does
 * nothing while that object is already added. dismiss only acts while the fragment registered
 * under TAG is still added and attached, so a late or repeated dismiss does nothing.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;

/**
 * Android 6.0 only: asks for the "modify system settings" permission. The button sends the user to
 * that settings screen through TopActivity.goWriteSettings(); TopActivity shows this dialog again
 * if the permission is still missing on return.
 */
public class TutorialWriteSettingsDialog extends DialogFragment {
    public static String TAG = "TutorialWriteSettingsDialog";

    private Unbinder unbinder;

    private static TutorialWriteSettingsDialog instance;

    /**
     * One shared instance; show() reads the static field.
     */
    public static synchronized TutorialWriteSettingsDialog getInstance() {
        if (instance == null) {
            instance = new TutorialWriteSettingsDialog();
        }

        return instance;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the bind in onCreateDialog; a dialog view that was never created would leave
        // unbinder null here.
        unbinder.unbind();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_write_settings, null);
        unbinder = ButterKnife.bind(this, view);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(null)
                .setTitle(null)
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to run before the window's content is installed, which is the case
        // right after create() and before the dialog is shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // A ColorDrawable with color 0 is fully transparent, so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);

        // The button is the only exit.
        setCancelable(false);

        return dialog;
    }

    @OnClick(R.id.positive_button)
    void onPositiveButtonClick(View view) {
        final FragmentActivity activity = getActivity();
        // Only a TopActivity host opens the settings screen; the dialog is dismissed whatever the
        // host is.
        if (activity instanceof TopActivity) {
            ((TopActivity) activity).goWriteSettings();
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        FragmentManager fm = getFragmentManager();
        // getFragmentManager is null once the fragment is detached; that case, or a tag with
        // nothing behind it, skips super.dismiss().
        Fragment fragment = (fm == null) ? null : fm.findFragmentByTag(TAG);
        if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
            super.dismiss();
        }
    }

    public void show(FragmentManager fragmentManager) {
        // Reads the static instance rather than this, so a second show of the shared dialog while
        // it is on screen is ignored.
        if (!instance.isAdded()) {
            super.show(fragmentManager, TAG);
        }
    }
}
