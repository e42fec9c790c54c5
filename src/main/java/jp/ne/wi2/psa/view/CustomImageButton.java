package jp.ne.wi2.psa.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button that darkens its image with a color filter while pressed. The resting look has no
 * filter, so setColorFilter(null) restores it (MainJsInterface relies on this).
 */
public class CustomImageButton extends AppCompatImageButton {

    public CustomImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * A disabled button keeps whatever filter it was given (e.g. the grey of a locked button).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Black at alpha 100 of 255, drawn only over the image's opaque pixels (SRC_ATOP),
                // so transparent areas stay clear.
                this.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // CANCEL clears it too, so a press taken over by a parent does not leave the image
                // dark.
                this.setColorFilter(null);
            }
        }
        // The filter is only visual; clicks are still handled by the superclass.
        return super.onTouchEvent(event);
    }
}
