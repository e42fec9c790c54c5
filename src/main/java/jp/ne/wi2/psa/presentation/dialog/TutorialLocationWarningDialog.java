/*
 * Shows a full-screen, non-cancelable location-warning tutorial dialog whose layout has a single
 * close button wired through ButterKnife. Callers share one instance from getInstance. show adds
 * it only when that instance is not already added and the default SharedPreferences boolean stored
 * under TAG is false; setVisible writes that same key. Closing goes through the overridden
 * dismiss, which notifies the host activity when it implements the listener interface and the
 * fragment is currently added under TAG. The binding made in onCreateDialog is released in
 * onDestroyView.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;

public class TutorialLocationWarningDialog extends DialogFragment {
    /**
     * TAG is used both as the fragment tag and as the preference key, so renaming it changes both
     * the lookup in dismiss and the stored flag.
     */
    public static String TAG = "TutorialLocationWarningDialog";

    private Unbinder unbinder;

    /**
     * Created lazily by getInstance and read by show through isAdded.
     */
    private static TutorialLocationWarningDialog instance;

    /**
     * Set only when the attaching context implements the interface; otherwise it stays null and
     * dismissal notifies nobody.
     */
    private TutorialLocationWarningDialogListener listener;

    public static synchronized TutorialLocationWarningDialog getInstance() {
        if (instance == null) {
            instance = new TutorialLocationWarningDialog();
        }

        return instance;
    }

    /**
     * Writes the flag that show reads: true stops every later show call, false allows it again.
     * apply writes asynchronously.
     */
    public static void setVisible(boolean isShow) {
        // 設定を保存する
        final Context context = PSAApp.getContext();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(TAG, isShow)
                .apply();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Calling unbind a second time on the same binding throws, so onCreateDialog must run
        // again before each later destroy.
        unbinder.unbind();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TutorialLocationWarningDialogListener) {
            listener = (TutorialLocationWarningDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_location_warning, null);
        // Binding right after inflating wires the close button to onPositiveButtonClick.
        unbinder = ButterKnife.bind(this, view);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(null)
                .setTitle(null)
                .setView(view)
                .create();
        // Together with setCancelable(false) below, neither outside taps nor the back key close
        // the dialog, so the close button is the only way out.
        dialog.setCanceledOnTouchOutside(false);
        // Window features must be requested before content is added, which is why this happens
        // right after create and before the dialog is shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);

        setCancelable(false);

        return dialog;
    }

    @OnClick(R.id.colose_button)
    void onPositiveButtonClick(View view) {
        dismiss();
    }

    @Override
    public void dismiss() {
        // 表示中の場合、リスナー呼び出し
        FragmentManager fm = getFragmentManager();
        // If no fragment is added under TAG, for example when dismiss is called on an instance
        // that was never shown, the listener is skipped but super.dismiss still runs.
        Fragment fragment = (fm == null) ? null : fm.findFragmentByTag(TAG);
        if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
            if (listener != null) {
                listener.onDismissTutorialLocationWarningDialog();
            }
        }
        super.dismiss();
    }

    public void show(FragmentManager fragmentManager) {
        final Context context = PSAApp.getContext();

        // Example: when the stored flag is true, nothing is shown even if the instance is not
        // added.
        if (!instance.isAdded() &&
                !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TAG, false)) {
            super.show(fragmentManager, TAG);
        }
    }

    public interface TutorialLocationWarningDialogListener {
        void onDismissTutorialLocationWarningDialog();
    }
}
