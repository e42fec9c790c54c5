/*
 * Shows a full-screen, non-cancelable dialog with a text link that opens a FAQ URL and a button
 * that opens this app's system details settings page. Because setCancelable(false) blocks the back
 * key, a separate key listener dismisses the dialog when back is released. Both clickable actions
 * disable their view for 3000 ms to block repeated taps. The link is attached by hand through
 * CustomTextView, while the settings button is bound by ButterKnife and unbound in onDestroyView.
 * show adds the dialog only when the given manager has no fragment under TAG.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CustomTextView;

/**
 * OPPO
 */
public class TutorialOppoSettingFaqDialog extends DialogFragment {
    public static String TAG = "TutorialOppoSettingFaqDialog";

    private Unbinder unbinder;

    /**
     * Handed to CustomTextView.setLinkText in onCreateDialog. Any exception from parsing the URL
     * string or starting the activity is caught and logged, so a missing browser leaves the dialog
     * open.
     */
    private CustomOnClickListener faqLinkOnClickListener = new CustomOnClickListener() {

        @Override
        public void doClick(final View view) {
            // 連打防止用
            view.setEnabled(false);

            // The view is re-enabled after 3000 ms, whether or not the activity started.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 3000);

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_how_to_setting_oppo_faq)));
                startActivity(intent);
            } catch(Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    };

    /**
     * Only the release (ACTION_UP) of the back key dismisses and consumes the event; its
     * ACTION_DOWN and all other keys return false and are handled as usual.
     */
    private DialogInterface.OnKeyListener onKeyListener = (dialog, keyCode, event) -> {
        boolean retValue = false;

        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss();
                retValue = true;
            }
        }

        return retValue;
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_oppo_setting_faq, null);
        // The link is set up before binding because ButterKnife does not bind this text view; only
        // the settings button is bound.
        CustomTextView linkText = view.findViewById(R.id.oppo_faq_link_text);
        linkText.setLinkText(getString(R.string.dialog_oppo_faq_link_key), faqLinkOnClickListener);
        linkText.setHighlight(false);

        unbinder = ButterKnife.bind(this, view);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(null)
                .setTitle(null)
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Needed because setCancelable(false) below stops the back key from closing the dialog on
        // its own.
        dialog.setOnKeyListener(onKeyListener);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);

        setCancelable(false);

        return dialog;
    }

    @OnClick(R.id.app_setting_button)
    void onAppSettings(final View view) {
        // 連打防止用
        view.setEnabled(false);

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 3000);

        // The package name is a literal, so it must match the installed app's package for the
        // settings page to show this app.
        Uri uri = Uri.fromParts("package", "jp.ne.wi2.psa", null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        // FLAG_ACTIVITY_NEW_TASK opens the settings page in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // The dialog closes right after the settings page is started, without waiting for the user
        // to return.
        dismiss();
    }

    public void show(FragmentManager fragmentManager) {
        // With no shared instance, this check on the manager stops a second dialog from being
        // added while one is already registered under TAG.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            super.show(fragmentManager, TAG);
        }
    }
}
