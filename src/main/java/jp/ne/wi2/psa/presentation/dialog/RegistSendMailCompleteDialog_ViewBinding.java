/*
 * Connects the complete_close view in the completion dialog's layout to its onDialogClose handler.
 * unbind detaches the handler and may be called only once.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

public class RegistSendMailCompleteDialog_ViewBinding implements Unbinder {

    private RegistSendMailCompleteDialog target;

    private View completeCloseView;

    public RegistSendMailCompleteDialog_ViewBinding(
            final RegistSendMailCompleteDialog target, View view) {
        this.target = target;

        // findRequiredView fails if the layout lacks complete_close. The string names the bound
        // method for that error message.
        this.completeCloseView =
                Utils.findRequiredView(view, R.id.complete_close, "method 'onDialogClose'");
        // The debouncing listener drops rapid repeat taps, so the close handler and its tracking
        // event fire once per burst.
        this.completeCloseView.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        target.onDialogClose(v);
                    }
                });
    }

    @Override
    public void unbind() {
        // A null target marks bindings that are already cleared, and a second unbind call throws.
        if (this.target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            // Removing the listener drops its captured reference to the dialog fragment.
            this.completeCloseView.setOnClickListener(null);
            this.completeCloseView = null;
        }
    }
}
