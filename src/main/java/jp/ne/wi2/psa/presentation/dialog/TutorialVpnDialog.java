/*
 * Shows a full-screen, non-cancelable VPN tutorial dialog from a single shared instance. Its
 * positive button asks VPNManager to prepare the VPN with the current activity, stores a
 * synchronous agreement flag in default SharedPreferences and then dismisses. dismiss is
 * overridden so it only acts while a fragment is added under TAG. show checks only whether the
 * shared instance is already added, so unlike some of the other tutorial dialogs, no preference
 * can stop it from showing.
 */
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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.service.vpn.VPNManager;

public class TutorialVpnDialog extends DialogFragment {
    public static String TAG = "TutorialVpnDialog";

    private Unbinder unbinder;

    /**
     * show reads this field, so the dialog should be obtained through getInstance.
     */
    private static TutorialVpnDialog instance;

    /**
     * synchronized so that concurrent first calls still produce one instance.
     */
    public static synchronized TutorialVpnDialog getInstance() {
        if (instance == null) {
            instance = new TutorialVpnDialog();
        }

        return instance;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_tutorial_vpn, null);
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

        setCancelable(false);

        return dialog;
    }

    @OnClick(R.id.positive_button)
    void onPositiveButtonClick(View view) {
        // When the fragment is detached there is no activity. The click then returns early without
        // preparing the VPN, saving the flag or dismissing.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The VPN is prepared before the agreement flag is saved and before the dialog closes.
        VPNManager.getInstance().prepareVPN(activity);

        final Context context = PSAApp.getContext();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is set to true and nothing in this class clears it again.
        editor.putBoolean("VPN_TUTORIAL_AGREE", true);
        // commit writes synchronously, so the flag is stored before dismiss runs.
        editor.commit();

        dismiss();
    }

    @Override
    public void dismiss() {
        FragmentManager fm = getFragmentManager();
        // If no fragment is added under TAG, the call does nothing at all, so dismissing an
        // unshown instance is harmless.
        Fragment fragment = (fm == null) ? null : fm.findFragmentByTag(TAG);
        if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
            super.dismiss();
        }
    }

    public void show(FragmentManager fragmentManager) {
        // The dialog is shown again whenever the shared instance is not currently added, even
        // after the user has already agreed.
        if (!instance.isAdded()) {
            super.show(fragmentManager, TAG);
        }
    }
}
