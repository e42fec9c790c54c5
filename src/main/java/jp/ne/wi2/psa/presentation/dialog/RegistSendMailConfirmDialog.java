/*
 * Confirmation dialog shown before the registration mail is sent. It uses the same untitled,
 * transparent, non-cancellable window as the other registration dialogs. The send button records
 * an event and reports RESULT_CODE_REGIST to the host through RegistDialogListener, but it leaves
 * the dialog open. The back button records a different event and dismisses. The host listener is
 * picked up in onAttach. If the host does not implement the interface, the send button only
 * records its event.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

public class RegistSendMailConfirmDialog extends DialogFragment {

    public static String TAG = "RegistSendMailConfirmDialog";

    /**
     * Result code passed to the listener when the send button is tapped.
     */
    public static final int RESULT_CODE_REGIST = 1;
    public static final int RESULT_CODE_SENDED = 2;

    private Unbinder unbinder;

    /**
     * Callback the hosting context implements to receive button results. The dialog itself is
     * passed along with the code.
     */
    public interface RegistDialogListener {
        void onRegistSendMailDialogResult(DialogFragment dialog, int resultCode);
    }

    private RegistDialogListener listener;

    /**
     * The framework re-creates fragments through this no-argument constructor.
     */
    public RegistSendMailConfirmDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener stays null unless the attaching context implements the callback.
        if (context instanceof RegistDialogListener) {
            listener = (RegistDialogListener) context;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bindings made in onCreateDialog. A second call would throw.
        unbinder.unbind();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ReproHelper.shared().track(REvent.Registration.SCREEN_REGISTRATION_CONFIRM_BEFORE_SENDMAIL);
        View view = View.inflate(getActivity(), R.layout.dialog_regist_sendmail_confirm, null);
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
        // Combined with the outside-touch setting above, only the two buttons can close this
        // dialog.
        setCancelable(false);
        return dialog;
    }

    @OnClick(R.id.confirm_send_mail)
    void onConfirmSnedMail(View view) {
        ReproHelper.shared().track(REvent.Registration.ACTION_REGISTRATION_SENDMAIL_AFTER_CONFIRM);
        // The fragment does not dismiss itself here. The listener receives it as the first
        // argument.
        if (listener != null) {
            listener.onRegistSendMailDialogResult(this, RESULT_CODE_REGIST);
        }
    }

    @OnClick(R.id.confirm_go_back)
    void onConfirmGoBack(View view) {
        ReproHelper.shared().track(REvent.Registration.ACTION_REGISTRATION_NOT_SENDMAIL_AND_RETURN_PRESCREEN);
        dismiss();
    }

    /**
     * Shows the dialog only when no fragment tagged TAG is already in the manager.
     */
    public void show(FragmentManager manager) {
        if (manager.findFragmentByTag(TAG) == null) {
            super.show(manager, TAG);
        }
    }
}
