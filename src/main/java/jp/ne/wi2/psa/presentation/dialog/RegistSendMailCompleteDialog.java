/*
 * Modal dialog shown after a registration mail has been sent. It records one tracking event when
 * the dialog is built and another when its close button is tapped. The layout is shown inside a
 * centered AlertDialog with a transparent window and no title. Neither the back key nor an outside
 * tap can dismiss it. The click wiring is bound in onCreateDialog and released in onDestroyView,
 * so those two calls always come as a pair.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.util.ReproHelper;

public class RegistSendMailCompleteDialog extends DialogFragment {

    /**
     * Fragment tag used both to add the dialog and to detect an instance already showing.
     */
    public static String TAG = "RegistSendMailCompleteDialog";

    private Unbinder unbinder;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind throws if it runs twice, so this relies on exactly one bind per view creation.
        unbinder.unbind();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ReproHelper.shared().track(REvent.Registration.SCREEN_REGISTRATION_AFTER_SENDMAIL);
        View view = View.inflate(getActivity(), R.layout.dialog_regist_sendmail_complete, null);
        // This must run before onDestroyView, which dereferences unbinder.
        unbinder = ButterKnife.bind(this, view);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(null)
                .setTitle(null)
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // The no-title feature is requested on the created but not yet shown dialog, because
        // window features must be set before the content is installed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        // The transparent window background leaves only the inflated layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        setCancelable(false);
        return dialog;
    }

    @OnClick(R.id.complete_close)
    void onDialogClose(View view) {
        ReproHelper.shared().track(REvent.Registration.SCREEN_REGISTRATION_CLOSE_AFTER_SENDMAIL);
        dismiss();
    }

    /**
     * Adds the dialog only if no fragment with TAG is present, so repeated calls do not stack
     * copies.
     */
    public void show(FragmentManager manager) {
        if (manager.findFragmentByTag(TAG) == null) {
            super.show(manager, TAG);
        }
    }
}
