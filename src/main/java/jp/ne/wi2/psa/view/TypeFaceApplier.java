/*
 * Loads a font from the app assets and sets it on a text view. The font name comes from the view's
 * first CustomTextView styleable attribute, or from a default string resource when that attribute
 * is missing.
 */
package jp.ne.wi2.psa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;

public class TypeFaceApplier {

    private TypeFaceApplier() {

    }

    /** 指定のフォントが登録されていない場合のデフォルトフォント名 */
    private static int DEFAULT_TYPE_FACE_NAME = R.string.default_font;

    private static Typeface typeface;

    public static <T extends TextView> boolean applyTypeface(
            final Context context,
            AttributeSet attributeSet,
            T resourceId) {

        TypedArray typedArray = context.obtainStyledAttributes(
                attributeSet,
                R.styleable.CustomTextView);

        // CustomTextView スタイルの先頭の属性（フォント名）
        String fontName = typedArray.getString(0);

        // A missing attribute reads as null, which selects the default font name.
        if (fontName == null) {
            fontName = ResourceUtil.getString(DEFAULT_TYPE_FACE_NAME);
        }

        // The typeface is cached in a static field on first success and reused for every later
        // call, whatever font name that call resolved. If loading throws, the method returns false
        // and the view keeps its current font.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        resourceId.setTypeface(typeface);

        typedArray.recycle();
        return true;
    }
}
