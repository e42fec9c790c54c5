/*
 * Routes taps on the error dialog's error_close view to its onDialogClose handler through a
 * debouncing listener. unbind clears the binding exactly once.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

public class RegistSendMailErrorDialog_ViewBinding implements Unbinder {

    private RegistSendMailErrorDialog target;

    private View errorCloseView;

    public RegistSendMailErrorDialog_ViewBinding(
            final RegistSendMailErrorDialog target, View view) {
        this.target = target;

        // The lookup fails if the layout has no error_close view. The string names the handler in
        // the message.
        this.errorCloseView = Utils.findRequiredView(view, R.id.error_close, "method 'onDialogClose'");
        this.errorCloseView.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        target.onDialogClose(v);
                    }
                });
    }

    @Override
    public void unbind() {
        // A second unbind call throws because target is already null.
        if (this.target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            // Detaching the listener releases the reference to the dialog.
            this.errorCloseView.setOnClickListener(null);
            this.errorCloseView = null;
        }
    }
}
