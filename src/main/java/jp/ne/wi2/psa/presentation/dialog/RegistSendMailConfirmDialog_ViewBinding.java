/*
 * Binds the send and go-back views of the confirmation dialog's layout to its onConfirmSnedMail
 * and onConfirmGoBack handlers through debouncing click listeners. unbind reverses both bindings
 * and may run only once.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

public class RegistSendMailConfirmDialog_ViewBinding implements Unbinder {

    private RegistSendMailConfirmDialog target;

    private View confirmSendMailView;
    private View confirmGoBackView;

    public RegistSendMailConfirmDialog_ViewBinding(
            final RegistSendMailConfirmDialog target, View view) {
        this.target = target;

        // The layout must contain confirm_send_mail, or this lookup fails and reports the named
        // method in its message.
        this.confirmSendMailView =
                Utils.findRequiredView(view, R.id.confirm_send_mail, "method 'onConfirmSnedMail'");
        // Debouncing keeps a quick double tap from reporting the send result to the listener
        // twice.
        this.confirmSendMailView.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        target.onConfirmSnedMail(v);
                    }
                });
        // The layout must also contain confirm_go_back. The two lookups are independent, and
        // either one can fail.
        this.confirmGoBackView =
                Utils.findRequiredView(view, R.id.confirm_go_back, "method 'onConfirmGoBack'");
        this.confirmGoBackView.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        target.onConfirmGoBack(v);
                    }
                });
    }

    @Override
    public void unbind() {
        // A null target means unbind has already run, and a second call throws instead of touching
        // cleared fields.
        if (this.target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            // Each listener is removed before its view reference is cleared, so neither view keeps
            // a path back to the dialog.
            this.confirmSendMailView.setOnClickListener(null);
            this.confirmSendMailView = null;

            this.confirmGoBackView.setOnClickListener(null);
            this.confirmGoBackView = null;
        }
    }
}
