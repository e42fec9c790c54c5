package jp.ne.wi2.psa.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;

/**
 * Asks the user to delete saved EAP network settings that the app could not remove itself (see
 * WifiUtil.existsNetworkSetting). It keeps no preference: TopActivity shows it on every resume
 * while such a setting exists and removes it once none is left.
 */
public class TutorialEapSettingsDialog extends DialogFragment {
    public static String TAG = "TutorialEapSettingsDialog";

    private Unbinder unbinder;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the three click listeners. A second call on the same binding throws.
        unbinder.unbind();
    }

    /**
     * The binding requires wifi_setting_url, os_wifi_settings and close_button in this layout.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_eap_settings, null);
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
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        // The dialog window draws nothing, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        // The back key is ignored, so only close_button dismisses it. TopActivity shows it again
        // on the next resume while the setting remains.
        setCancelable(false);
        return dialog;
    }

    /**
     * Opens the help page on deleting saved networks.
     */
    @OnClick(R.id.wifi_setting_url)
    void onWiFiSettingsUrl(final View view) {
        // 連打防止用
        view.setEnabled(false);
        // The link is disabled for 3000 ms, longer than ButterKnife's one-frame debounce, so a
        // slow double tap opens only one browser.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 3000);

        try {
            // getString needs the fragment attached. A missing browser is logged and the dialog
            // stays open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_how_to_saved_network_deleting))));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Opens the system Wi-Fi settings, where the saved network can be forgotten.
     */
    @OnClick(R.id.os_wifi_settings)
    void onOsWiFiSettings(final View view) {
        // 連打防止用
        view.setEnabled(false);
        // Same 3000 ms lock as the help link.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 3000);

        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The settings screen starts in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @OnClick(R.id.close_button)
    void onClose(View view) {
        // Nothing is recorded on close. Whether the dialog returns depends only on the saved
        // setting still existing.
        dismiss();
    }

    /**
     * Not a singleton; a dialog already under TAG blocks a second copy.
     */
    public void show(FragmentManager fragmentManager) {
        // Show commits asynchronously, so two calls in the same frame can both pass this check.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            super.show(fragmentManager, TAG);
        }
    }
}
