package jp.ne.wi2.psa.presentation.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;

/**
 * Location tutorial (Android 6 to 10). Its button asks for the location permission with request
 * code 1, which HomeActivity.onRequestPermissionsResult handles. The TAG preference is true while
 * that request is pending; HomeActivity clears it when the result arrives and LifecycleHandler
 * when HomeActivity is destroyed.
 */
public class TutorialLocationDialog extends DialogFragment {
    public static String TAG = "TutorialLocationDialog";

    /**
     * Request code HomeActivity.onRequestPermissionsResult answers for location.
     */
    private static final int REQUEST_CODE_LOCATION = 1;

    private Unbinder unbinder;

    /**
     * Held statically, so the same fragment object is reused across activities.
     */
    private static TutorialLocationDialog instance;

    /**
     * One shared instance; show() reads the static field.
     */
    public static synchronized TutorialLocationDialog getInstance() {
        if (instance == null) {
            instance = new TutorialLocationDialog();
        }

        return instance;
    }

    /**
     * Saves under TAG. While true, show() displays nothing.
     */
    public static void setVisible(boolean isShow) {
        // 設定を保存する
        final Context context = PSAApp.getContext();
        // apply updates the in-memory value at once and writes to disk later, so show() sees the
        // new value immediately.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(TAG, isShow)
                .apply();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the button listener. Unbinding twice throws.
        unbinder.unbind();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only positive_button is bound, so the layout needs no close button.
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_location, null);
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
        // Colour 0 is transparent, so the layout's own background is all that shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);

        // The button is the only exit, so the permission request always follows.
        setCancelable(false);

        return dialog;
    }

    @OnClick(R.id.positive_button)
    void onPositiveButtonClick(View view) {
        final FragmentActivity activity = getActivity();
        // With no activity, or on Android below 6, no request is made and the dialog only closes.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions;
            // Android 10 grants background location in the same request; from 11 on it has its
            // own tutorial.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // Android 10 is API 29, the only level that requests all three permissions
                // together.
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                };
            }
            // 設定を保存する
            setVisible(true);
            // The result goes to the activity's onRequestPermissionsResult, not to this fragment.
            activity.requestPermissions(permissions, REQUEST_CODE_LOCATION);
        }
        // Runs on every path, including when no request was made.
        dismiss();
    }

    @Override
    public void dismiss() {
        // Dismisses only while added under TAG.
        FragmentManager fm = getFragmentManager();
        // Calling it when not shown under TAG does nothing.
        Fragment fragment = (fm == null) ? null : fm.findFragmentByTag(TAG);
        if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
            super.dismiss();
        }
    }

    public void show(FragmentManager fragmentManager) {
        final Context context = PSAApp.getContext();

        // Shown only when not added and no permission request of its own is pending.
        if (!instance.isAdded() &&
                !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TAG, false)) {
            // Nothing is written here. The flag is set only when the button requests the
            // permission.
            super.show(fragmentManager, TAG);
        }
    }
}
