package jp.ne.wi2.psa.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * Battery optimization tutorial. The host activity hears whether the user chose to open the
 * setting (OK) or not. Shown automatically from Home it appears once: showing it sets
 * BATTERY_DIALOG_HIDDEN. Opened from the menu it can appear any number of times and leaves that
 * flag alone.
 */
public class TutorialBatterySettingDialog extends DialogFragment {
    public static String TAG = "TutorialBatterySettingDialog";
    private static final String KEY_FROM_MENU = "KEY_FROM_MENU";

    private Unbinder unbinder;

    private static TutorialBatterySettingDialog instance;

    private TutorialBatterySettingDialogListener listener;

    /**
     * The framework uses this constructor when it recreates the fragment. If this constructor is
     * called directly there are no arguments, so isFromMenu() is false.
     */
    public TutorialBatterySettingDialog() {
    }

    /**
     * The flag goes into arguments so it survives fragment recreation.
     *
     * @param fromMenu true when opened from the menu
     */
    public TutorialBatterySettingDialog(boolean fromMenu) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_FROM_MENU, fromMenu);
        setArguments(args);
    }

    /**
     * Shared instance for the automatic (Home) display; the argument is used only when it is
     * first created.
     */
    public static synchronized TutorialBatterySettingDialog getInstance(boolean fromMenu) {
        if (instance == null) {
            instance = new TutorialBatterySettingDialog(fromMenu);
        }

        return instance;
    }

    public static void setBatterySettingDialogHidden(boolean hidden) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("BATTERY_DIALOG_HIDDEN", hidden);
        // commit writes synchronously, so the flag is stored before show() returns. Its boolean
        // result is ignored.
        editor.commit();
    }

    /**
     * True once the dialog has been shown from Home.
     */
    public static boolean getBatterySettingDialogHidden() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // Defaults to false when never written, so a fresh install shows the dialog from Home.
        return pref.getBoolean("BATTERY_DIALOG_HIDDEN", false);
    }

    private boolean isFromMenu() {
        Bundle args = getArguments();
        // Missing arguments count as the Home display, which sets the shown flag.
        return args != null && args.getBoolean(KEY_FROM_MENU, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bindings made in onCreateDialog. Unbinding twice throws.
        unbinder.unbind();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With no listener the buttons only close the dialog.
        if (context instanceof TutorialBatterySettingDialogListener) {
            listener = (TutorialBatterySettingDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_battery_setting, null);
        unbinder = ButterKnife.bind(this, view);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(null)
                .setTitle(null)
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);

        // The back key is ignored, so the host always hears the result through one of the two
        // buttons.
        setCancelable(false);

        return dialog;
    }

    @OnClick(R.id.positive_button)
    void onPositiveButtonClick(View view) {
        // OK reports success = true.
        close(true);
    }

    @OnClick(R.id.close_button)
    void onCloseButtonClick(View view) {
        // Close reports success = false.
        close(false);
    }

    private void close(boolean success) {
        // Taken before dismissing, since the listener may start the system settings screen.
        TutorialBatterySettingDialogListener l = listener;
        dismiss();
        if (l != null) {
            // Runs after dismiss(), even when dismiss() did nothing because the dialog was already
            // detached.
            l.onDismissTutorialBatteryDialog(success);
        }
    }

    @Override
    public void dismiss() {
        // Dismisses only while attached, so a late second tap does nothing.
        if (isAdded() && !isDetached()) {
            super.dismiss();
        }
    }

    public void show(FragmentManager fragmentManager) {
        // One battery dialog at a time, whichever instance it is.
        if (!isAdded() && fragmentManager.findFragmentByTag(TAG) == null) {
            super.show(fragmentManager, TAG);
            // The flag is set when the dialog appears, not when it is answered. Leaving without
            // answering still keeps it from showing again.
            if (!isFromMenu()) {
                // 表示済みフラグを保存する
                setBatterySettingDialogHidden(true);
            }
        }
    }

    public interface TutorialBatterySettingDialogListener {
        void onDismissTutorialBatteryDialog(boolean success);
    }
}
