/*
 * Binds and clears the notificationBody field of NotificationDetailFragment for ButterKnife. The
 * constructor looks up the required TextView in the source view, and unbind nulls both the field
 * and the stored target.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

/**
 * NotificationDetailFragmentのButterKnife生成ViewBindingファイルです。
 */
public class NotificationDetailFragment_ViewBinding implements Unbinder {
    private NotificationDetailFragment target;

    public NotificationDetailFragment_ViewBinding(NotificationDetailFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the view is missing or is not a TextView.
        target.notificationBody = Utils.findRequiredViewAsType(source, R.id.notification_detail_body, "field 'notificationBody'", TextView.class);
    }

    @Override
    public void unbind() {
        NotificationDetailFragment target = this.target;
        // A second unbind throws, because the first one already cleared target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.notificationBody = null;
    }
}
