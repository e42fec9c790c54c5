/*
 * Tutorial dialog whose body text can be replaced by a string resource passed at construction. One
 * button opens a help web page and another opens the system Wi-Fi settings. Each of these buttons
 * is disabled for 3000 ms after a tap. The close button stores the state of a "hidden" checkbox in
 * the default SharedPreferences before dismissing. The static getter reads that flag back, so
 * callers can skip showing the dialog. show refuses to add a second fragment under the same tag.
 * TAG and HOME_TAG therefore let two instances coexist under different tags.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;

public class TutorialAuWiFiSettingDialog extends DialogFragment {

    public static String TAG = "TutorialAuWiFiSettingDialog";
    /**
     * A separate tag, so an instance shown under it does not block, or get blocked by, one shown
     * under TAG.
     */
    public static String HOME_TAG = TAG + "_home";
    /**
     * Argument key for the body text's string resource id.
     */
    private static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";

    private Unbinder unbinder;

    public TutorialAuWiFiSettingDialog() {
    }

    /**
     * The id goes into the arguments bundle, which the fragment keeps across re-creation through
     * the no-argument constructor.
     */
    public TutorialAuWiFiSettingDialog(@StringRes int message_id) {
        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE_ID, message_id);
        setArguments(args);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_eap_au, null);

        Bundle args = getArguments();
        // Arguments are null only when the no-argument constructor was used. The layout's own body
        // text then stays. If a bundle exists but lacks the key, tutorial_eap_au_wifi_body is
        // used.
        if (args != null) {
            int message_id = args.getInt(KEY_MESSAGE_ID, R.string.tutorial_eap_au_wifi_body);
            ((TextView)view.findViewById(R.id.tutorial_body)).setText(message_id);
        }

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
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        setCancelable(false);
        return dialog;
    }

    @OnClick(R.id.wifi_setting_url)
    void onWiFiSettingsUrl(final View view) {
        // The button stays disabled for 3000 ms so that repeated taps cannot open the page several
        // times. The posted runnable re-enables it.
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 3000);

        // ActivityNotFoundException is raised when no app can handle the URL. It is only logged,
        // and the button re-enables on its timer.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_how_to_saved_network_deleting))));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @OnClick(R.id.os_wifi_settings)
    void onOsWiFiSettings(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 3000);

        // NEW_TASK starts the system Wi-Fi settings screen in its own task.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @OnClick(R.id.close_button)
    void onClose(View view) {
        // The checkbox is looked up in the dialog's view hierarchy, which exists while the close
        // button can be tapped.
        CheckBox hiddenCheckbox = (CheckBox)getDialog().findViewById(R.id.hidden_checkbox);
        // The flag is written before dismissing. A checked box makes getEapAuWiFiDialogHidden
        // return true afterwards.
        setEapAuWiFiDialogHidden(hiddenCheckbox.isChecked());
        dismiss();
    }

    /**
     * Uses TAG, so a call to this overload and a call to show(manager, TAG) share one duplicate
     * check.
     */
    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The duplicate check covers whichever tag is given, including HOME_TAG.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    /**
     * commit writes synchronously on the calling thread. Its boolean result is ignored.
     */
    public static void setEapAuWiFiDialogHidden(boolean hidden) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("EAP_AU_WIFI_DIALOG_HIDDEN", hidden);
        editor.commit();
    }

    /**
     * Defaults to false, so the dialog counts as not hidden until the box has been checked and
     * saved once.
     */
    public static boolean getEapAuWiFiDialogHidden() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        return pref.getBoolean("EAP_AU_WIFI_DIALOG_HIDDEN", false);
    }
}
