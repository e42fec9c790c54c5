/*
 * A Button that, outside the layout editor preview, has TypeFaceApplier set its font, and passes
 * along the attributes it was inflated with.
 */
package jp.ne.wi2.psa.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * 指定のフォントが適用されたテキストボタン
 */
public class CustomTextButton extends AppCompatButton {

    public CustomTextButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (isInEditMode()) {
            return;
        }
        TypeFaceApplier.applyTypeface(context, attributeSet, this);
    }
}
