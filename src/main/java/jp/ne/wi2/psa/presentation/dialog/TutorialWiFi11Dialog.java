/*
 * Shows a full-screen, non-cancelable Wi-Fi setup tutorial from a single shared instance, in one
 * of two forms decided in onCreateDialog. In the first form an OpenRoaming terms section with
 * agree and skip buttons appears and the close button is hidden. In the second form that section
 * is hidden and the close button remains. Every exit (close, agree, skip) notifies the listener,
 * sets the MyStatus parse-profile flag, starts an asynchronous profile parse and dismisses, in
 * that order. A preference flag under TAG records that the dialog was shown: show sets it, and
 * didShowDialog and show read it. Two links open URLs in a viewer with a 2000 ms tap guard.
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
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.view.CustomTextView;

public class TutorialWiFi11Dialog extends DialogFragment {
    /**
     * Used both as the fragment tag and as the key of the shown flag in default SharedPreferences.
     */
    public static String TAG = "TutorialWiFi11Dialog";

    private Unbinder unbinder;

    private static TutorialWiFi11Dialog instance;

    /**
     * Assigned only in onAttach when the host implements the interface; otherwise it is null and
     * exits skip the notification.
     */
    private TutorialWiFi11DialogListener listener;

    /**
     * Returns the same flag that show checks and sets, defaulting to false when it was never
     * written.
     */
    public static boolean didShowDialog() {
        final Context context = PSAApp.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TAG, false);
    }

    /**
     * Setting false lets show display the dialog again. apply writes asynchronously.
     */
    public static void setVisible(boolean isShow) {
        // 設定を保存する
        final Context context = PSAApp.getContext();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(TAG, isShow)
                .apply();
    }

    /**
     * synchronized so that concurrent first calls still produce one instance.
     */
    public static synchronized TutorialWiFi11Dialog getInstance() {
        if (instance == null) {
            instance = new TutorialWiFi11Dialog();
        }

        return instance;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the five click bindings made in onCreateDialog. A second unbind without a new
        // bind throws.
        unbinder.unbind();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TutorialWiFi11DialogListener) {
            listener = (TutorialWiFi11DialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_wifi_android11, null);

        CustomTextView webView = view.findViewById(R.id.wifi_setting_url);
        // リンクのハイライトON
        webView.setHighlight(true);

        // The agreement flag is read each time the dialog is created; onAgreementButton sets it,
        // so a later creation takes the close-button form.
        boolean openRoamingAgree = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext())
                .getBoolean("SETTING_OPEN_ROAMING_AGREE", false);
        // Example: Passpoint enabled, not yet agreed, and MyStatus reports that Passpoint can
        // connect gives the terms section with the close button hidden. If any one of these is
        // false, the whole OpenRoaming layout is hidden instead.
        if (DeviceUtil.isWifiPasspointEnabled(getContext()) &&
                !openRoamingAgree &&
                MyStatus.getInstance().canConnectPasspoint()) {
            CustomTextView openRoaming = view.findViewById(R.id.wifi_setting_openroaming_term_url);
            CustomTextView wifiSkip = view.findViewById(R.id.wifi_setting_openroaming_skip);

            openRoaming.setHighlight(true);
            wifiSkip.setHighlight(true);

            View ok = view.findViewById(R.id.close_button);
            ok.setVisibility(View.GONE);
        } else {
            View roaming = view.findViewById(R.id.wifi_setting_openroaming_layout);
            roaming.setVisibility(View.GONE);
        }

        // Binding runs after the visibility changes. Views set to GONE are still in the hierarchy,
        // so all five ids must exist in the layout whichever form is shown.
        unbinder = ButterKnife.bind(this, view);

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setIcon(null)
                .setTitle(null)
                .setView(view)
                .create();
        // Together with setCancelable(false), neither outside taps nor the back key close the
        // dialog, so only the close, agree or skip buttons end it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);

        setCancelable(false);

        return dialog;
    }

    @OnClick(R.id.close_button)
    void onPositiveButtonClick(View view) {
        // The listener is notified before parsing starts and before the dialog is dismissed.
        if (listener != null) {
            listener.onDismissTutorialWiFi11Dialog();
        }

        // The MyStatus flag is set before the asynchronous parse is started.
        MyStatus.getInstance().setParseProfile(true);
        ProfileParser.parseProfileAsync(false);
        dismiss();
    }

    @Override
    public void dismiss() {
        // Does nothing unless a fragment is added under TAG, so the exit handlers can call it
        // safely at any time.
        FragmentManager fm = getFragmentManager();
        Fragment fragment = (fm == null) ? null : fm.findFragmentByTag(TAG);
        if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
            super.dismiss();
        }
    }

    @OnClick(R.id.wifi_setting_url)
    void onWiFiSettingsUrl(final View view) {
        // 連打防止用
        view.setEnabled(false);

        // The link stays disabled for 2000 ms, whether or not the activity started.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 2000);

        // Only ActivityNotFoundException is caught here; any other failure from parsing the URL or
        // starting the activity propagates.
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
        // Both the agreement and the OpenRoaming setting are stored as true. commit writes them
        // synchronously before the exit sequence runs.
        editor.putBoolean("SETTING_OPEN_ROAMING_AGREE", true);
        editor.putBoolean("SETTING_OPEN_ROAMING", true);
        editor.commit();

        if (listener != null) {
            listener.onDismissTutorialWiFi11Dialog();
        }

        MyStatus.getInstance().setParseProfile(true);
        ProfileParser.parseProfileAsync(false);
        dismiss();
    }

    /**
     * Skipping stores no agreement, so the terms section appears again the next time the dialog is
     * created and the three conditions hold.
     */
    @OnClick(R.id.wifi_setting_openroaming_skip)
    void onOpenRoamingSkip(View view) {
        if (listener != null) {
            listener.onDismissTutorialWiFi11Dialog();
        }

        MyStatus.getInstance().setParseProfile(true);
        ProfileParser.parseProfileAsync(false);
        dismiss();
    }

    public void show(FragmentManager fragmentManager) {
        final Context context = PSAApp.getContext();

        // Example: on the first call the flag is false and the instance is not added, so the
        // dialog shows and the flag becomes true; any later call shows nothing until
        // setVisible(false) is called.
        if (!instance.isAdded() &&
                !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TAG, false)) {
            super.show(fragmentManager, TAG);
            // 設定を保存する
            setVisible(true);
        }
    }

    public interface TutorialWiFi11DialogListener {
        /**
         * Called by the close, agree and skip handlers before the profile parse starts.
         */
        void onDismissTutorialWiFi11Dialog(); // Dialog消すよ
    }
}
