/*
 * Dialog shown when sending the registration mail fails. It has the same untitled, centered,
 * transparent, non-cancellable window as the other registration dialogs, but unlike them it
 * records no tracking events. Its only exit is the close button, which is wired by the binding
 * created in onCreateDialog and released in onDestroyView.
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

public class RegistSendMailErrorDialog extends DialogFragment {

    /**
     * Tag used both when adding the fragment and when checking for a duplicate.
     */
    public static String TAG = "RegistSendMailErrorDialog";

    private Unbinder unbinder;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the bind in onCreateDialog. Running it without that bind, or twice,
        // would fail.
        unbinder.unbind();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_regist_sendmail_error, null);
        // This binds the single close button. unbinder must be set before onDestroyView runs.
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
        // With outside touches also disabled, neither the back key nor a tap outside closes the
        // error.
        setCancelable(false);
        return dialog;
    }

    @OnClick(R.id.error_close)
    void onDialogClose(View view) {
        dismiss();
    }

    /**
     * Does nothing if a fragment with this tag is already present, so one error shows only once.
     */
    public void show(FragmentManager manager) {
        if (manager.findFragmentByTag(TAG) == null) {
            super.show(manager, TAG);
        }
    }
}
