/*
 * An EditText that, except in the layout editor preview, gets its font from TypeFaceApplier, which
 * receives the layout attributes the view was inflated with.
 */
package jp.ne.wi2.psa.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 指定のフォントが適用されたEditText
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (isInEditMode()) {
            return;
        }
        TypeFaceApplier.applyTypeface(context, attributeSet, this);
    }
}
