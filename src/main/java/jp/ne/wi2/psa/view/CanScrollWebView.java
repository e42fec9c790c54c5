package jp.ne.wi2.psa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * WebView that keeps its own scrolling when placed inside a scrolling parent: while a finger is
 * down the parent may not take the gesture over.
 */
public class CanScrollWebView extends WebView {

    public CanScrollWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        if (parent != null) {
            // getActionMasked drops the pointer index, so a second finger's POINTER_DOWN does not
            // count as DOWN.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                parent.requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Released on UP and CANCEL, so the parent can take later gestures again.
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Stops loading, detaches this view from its parent and destroys it. Called from the owners'
     * onDestroyView/onDestroy; the view must not be used afterwards.
     */
    public void cleanupSelf() {
        stopLoading();
        setWebChromeClient(null);
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
        // Detached from the parent first, so destroy() runs on a view that is no longer in the
        // layout.
        removeAllViews();
        destroy();
    }
}
