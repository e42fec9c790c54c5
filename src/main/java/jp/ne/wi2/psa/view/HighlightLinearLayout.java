/*
 * Linear layout that darkens while pressed and then restores the background it had at
 * construction, plus a helper that blocks a second press for half a second. The constructors make
 * it clickable, so the LinearLayout handler consumes ACTION_DOWN. The rest of the gesture,
 * including the release or cancel that restores the background, then arrives here.
 */
package jp.ne.wi2.psa.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class HighlightLinearLayout extends LinearLayout {

    /**
     * Captured after super() has applied the XML attributes; the code-only constructor captures
     * whatever background the view has at that moment, possibly none. Backgrounds set later by
     * other code are not picked up.
     */
    private Drawable backgroundDrawable;

    public HighlightLinearLayout(Context context) {
        super(context);
        this.setClickable(true);
        // 背景色保持
        this.backgroundDrawable = getBackground();
    }

    public HighlightLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setClickable(true);
        // 背景色保持
        this.backgroundDrawable = getBackground();
    }

    /**
     * A disabled layout skips the overlay. The parent stays free to intercept, for example to
     * scroll; it then sends ACTION_CANCEL, which restores the background just as ACTION_UP and
     * ACTION_HOVER_EXIT do.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(false);
                this.setBackgroundColor(Color.argb(100, 0, 0, 0));
            } else if (action == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(false);
                this.setBackground(backgroundDrawable);
            } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                getParent().requestDisallowInterceptTouchEvent(false);
                this.setBackground(backgroundDrawable);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
                this.setBackground(backgroundDrawable);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Disables the layout at once and re-enables it 500 ms later through the view's message queue,
     * so taps in that window neither highlight nor click.
     */
    public void notPressTwice() {
        this.setEnabled(false);
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                setEnabled(true);
            }
        }, 500);
    }

    public void resetBackground() {
        this.setBackground(backgroundDrawable);
    }
}
