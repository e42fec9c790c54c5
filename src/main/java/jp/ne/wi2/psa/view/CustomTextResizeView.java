/*
 * Shrinks a single-line text view's font on every layout until its text fits the width inside the
 * padding, and can darken the view while it is pressed. resize runs after each layout pass and
 * starts from the text size it cached on its first run, so the size does not keep shrinking from
 * one layout to the next. Only the constructors that receive an AttributeSet apply the
 * attribute-selected font, and they skip it in the layout editor.
 */
package jp.ne.wi2.psa.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextResizeView extends AppCompatTextView {

    private boolean isHighlight = false;

    private float baseTextSize = 0;

    private static Typeface typeface;

    public CustomTextResizeView(Context context) {
        super(context);
        if(isInEditMode()){
            return;
        }
    }

    public CustomTextResizeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if(isInEditMode()){
            return;
        }
        TypeFaceApplier.applyTypeface(context, attributeSet, this);
    }

    public CustomTextResizeView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        if(isInEditMode()){
            return;
        }
        TypeFaceApplier.applyTypeface(context, attributeSet, this);
    }

    /**
     * When highlighting is off, returning false leaves every touch to the parent. When it is on,
     * ACTION_DOWN lays a black overlay at alpha 100 of 255 and ACTION_UP clears it to transparent,
     * and the parent is asked not to intercept the gesture in between.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (this.isHighlight) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
                this.setBackgroundColor(Color.argb(100,0,0,0));
            } else if (action == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(true);
                this.setBackgroundColor(Color.argb(0,0,0,0));
            }
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setHighlight(boolean isHighlight) {
        this.isHighlight = isHighlight;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        resize();
    }

    /**
     * Measures with a copy of the view's Paint, so trial sizes never touch the paint used for
     * drawing. Sizes are in pixels, matching getTextSize, which is why the result is applied with
     * COMPLEX_UNIT_PX.
     */
    public void resize() {
        // 収める
        final Paint paint = new Paint(getPaint());
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        // Caches the original size on the first run; since setTextSize below changes getTextSize,
        // reading it again would make each layout start from the last shrunk size.
        if (this.baseTextSize <= 0) {
            this.baseTextSize = getTextSize();
        }

        float fontSize = this.baseTextSize;
        paint.setTextSize(fontSize);

        // Steps down one pixel at a time while the measured text is wider than the space. Example:
        // if the text first fits at 30px, the loop stops at 30 and the extra decrement below sets
        // 29px.
        while (viewWidth < paint.measureText(this.getText().toString())) {
            fontSize--;
            paint.setTextSize(fontSize);
        }

        // The size is reduced once more even when the text already fit at the base size, so the
        // result is always one pixel below where the loop stopped.
        fontSize--;

        paint.setTextSize(fontSize);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }
}
