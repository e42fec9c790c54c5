/*
 * Shows a one-time, non-cancelable Wi-Fi guide. Its layout either offers the OpenRoaming agreement
 * or a plain close button, chosen in onCreateDialog from the stored agreement flag, Passpoint
 * support and MyStatus. show adds the shared instance under TAG only if it is not added and the
 * TAG preference is unset, and then sets that preference. Every button that closes the dialog goes
 * through close, which tells the listener captured in onAttach the outcome and then dismisses.
 * Only the agree button reports true, and it first stores SETTING_OPEN_ROAMING_AGREE and
 * SETTING_OPEN_ROAMING. The link buttons open web pages and leave the dialog up.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.MyStatus;

/**
 * Wi-Fi tutorial for Android 10. Like the Android 11 one it offers the OpenRoaming agreement when
 * Passpoint can be used and it has not been agreed yet. Closing reports to the host whether the
 * user agreed, so that HomeActivity can add the Passpoint networks.
 */
public class TutorialWiFiDialog extends DialogFragment {
    /**
     * Serves as the fragment tag and as the preference key for the shown-once flag.
     */
    public static String TAG = "TutorialWiFiDialog";

    private Unbinder unbinder;

    /**
     * Created lazily by getInstance; show tests this field's added state.
     */
    private static TutorialWiFiDialog instance;

    /**
     * Null unless the attaching context implements the interface, in which case close skips the
     * callback.
     */
    private TutorialWiFi10DialogListener listener;

    /**
     * Reads the flag that show sets, so it turns true as soon as the dialog has been shown, not
     * when the dialog is closed.
     */
    public static boolean didShowDialog() {
        final Context context = PSAApp.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TAG, false);
    }

    /**
     * Writes the flag that show checks, and passing false lets the dialog appear again. apply
     * updates the in-memory value at once, so an immediate show already sees it.
     */
    public static void setVisible(boolean isShow) {
        // 設定を保存する
        final Context context = PSAApp.getContext();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(TAG, isShow)
                .apply();
    }

    public static synchronized TutorialWiFiDialog getInstance() {
        if (instance == null) {
            instance = new TutorialWiFiDialog();
        }

        return instance;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TutorialWiFi10DialogListener) {
            listener = (TutorialWiFi10DialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_wifi_android10, null);

        // A missing key reads as not agreed, so the agreement section appears whenever the two
        // other checks pass.
        boolean openRoamingAgree = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext())
                .getBoolean("SETTING_OPEN_ROAMING_AGREE", false);
        // The agreement section replaces the close button only when it can matter.
        if (DeviceUtil.isWifiPasspointEnabled(getContext()) &&
                !openRoamingAgree &&
                MyStatus.getInstance().canConnectPasspoint()) {
            // When agreement is offered, the agree and skip buttons are the only exits.
            view.findViewById(R.id.close_button).setVisibility(View.GONE);
        } else {
            // Otherwise the whole OpenRoaming block is hidden and close_button is the only exit.
            view.findViewById(R.id.wifi_setting_openroaming_layout).setVisibility(View.GONE);
        }

        // All click targets stay in the layout even when hidden, or binding throws.
        unbinder = ButterKnife.bind(this, view);

        // The layout's visibility is set before the view becomes the dialog's content.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setIcon(null)
                .setTitle(null)
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);

        // With outside taps also blocked, the dialog can only be left through close.
        setCancelable(false);

        return dialog;
    }

    @OnClick(R.id.close_button)
    void onPositiveButtonClick(View view) {
        close(false);
    }

    @OnClick(R.id.wifi_setting_url)
    void onWiFiSettingsUrl(final View view) {
        // 連打防止用
        view.setEnabled(false);
        // The runnable is posted to the view, so re-enabling runs on the main thread after 2000
        // ms.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 2000);

        // A missing browser is only logged, and the dialog stays open.
        try {
            Intent it = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.url_wifi_setting_android10)));
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @OnClick(R.id.wifi_setting_openroaming_term_url)
    void onOpenRoamingTermsUrl(final View view) {
        // 連打防止用
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 2000);

        try {
            Intent it = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.url_open_roaming_terms)));
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @OnClick(R.id.positive_button)
    void onAgreementButton(View view) {
        final Context context = PSAApp.getContext();

        // 設定を保存する
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SETTING_OPEN_ROAMING_AGREE", true);
        editor.putBoolean("SETTING_OPEN_ROAMING", true);
        // commit writes synchronously, so both flags are stored before the listener runs.
        editor.commit();

        close(true);
    }

    @OnClick(R.id.wifi_setting_openroaming_skip)
    void onOpenRoamingSkip(View view) {
        // The agreement stays unset.
        close(false);
    }

    /**
     * Tells the listener whether OpenRoaming was agreed here, then dismisses.
     */
    private void close(boolean success) {
        // The callback runs before dismiss and does not depend on it, so it fires on every call to
        // close.
        if (listener != null) {
            listener.onDismissTutorialWiFi10Dialog(success);
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = (fm == null) ? null : fm.findFragmentByTag(TAG);
        // Does nothing when no fragment is registered under TAG or it is no longer added.
        if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
            super.dismiss();
        }
    }

    public void show(FragmentManager fragmentManager) {
        final Context context = PSAApp.getContext();

        // Shown only once ever: the TAG flag is set right after showing.
        if (!instance.isAdded() &&
                !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TAG, false)) {
            // The flag is written only on this path, so an early return leaves the dialog eligible
            // to show later.
            super.show(fragmentManager, TAG);
            // 設定を保存する
            setVisible(true);
        }
    }

    /**
     * Implemented by the host activity; success is true only when it comes from the agree button.
     */
    public interface TutorialWiFi10DialogListener {
        void onDismissTutorialWiFi10Dialog(boolean success);
    }
}
