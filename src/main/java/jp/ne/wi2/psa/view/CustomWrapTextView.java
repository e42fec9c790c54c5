/*
 * Text view with the attribute-selected font, a CustomTextInputFilter bound to itself, HTML
 * helpers and an optional pressed highlight. Each constructor installs the filter before the
 * edit-mode check, so the filter is present in the layout editor too. The font is applied only at
 * run time, and only by the constructors that receive attributes.
 */
package jp.ne.wi2.psa.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import jp.ne.wi2.psa.common.util.ResourceUtil;

/**
 * 指定のフォントが適用されたTextView
 */
public class CustomWrapTextView extends AppCompatTextView {

    private boolean isHighlight = false;

    private static Typeface typeface;

    public CustomWrapTextView(Context context){
        super(context);
        // setFilters replaces the whole filter array, including any filters set up during the
        // superclass constructor.
        this.setFilters(new InputFilter[]{new CustomTextInputFilter(this)});
        if(isInEditMode()){
            return;
        }
    }

    public CustomWrapTextView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        this.setFilters(new InputFilter[]{new CustomTextInputFilter(this)});
        if(isInEditMode()){
            return;
        }
        TypeFaceApplier.applyTypeface(context, attributeSet, this);
    }

    public CustomWrapTextView(Context context, AttributeSet attributeSet, int defStyleAttr){
        super(context, attributeSet, defStyleAttr);
        this.setFilters(new InputFilter[]{new CustomTextInputFilter(this)});
        if(isInEditMode()){
            return;
        }
        TypeFaceApplier.applyTypeface(context, attributeSet, this);
    }

    /**
     * Unlike the other text views, this one draws the overlay only when the view is not clickable.
     * Returning true for a non-clickable view claims ACTION_DOWN, which Android requires before it
     * delivers the later ACTION_UP that removes the overlay. A clickable view relies on the
     * TextView handler's own result. With highlighting off, every touch goes to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (this.isHighlight) {
            int action = event.getAction();
            if (!isClickable()) {
                if (action == MotionEvent.ACTION_DOWN) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    this.setBackgroundColor(Color.argb(100,0,0,0));
                } else if (action == MotionEvent.ACTION_UP) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    this.setBackgroundColor(Color.argb(0,0,0,0));
                }
            }
            return super.onTouchEvent(event) || !isClickable();
        }
        return false;
    }

    /**
     * Resource strings are parsed as HTML, in compact mode on API 24 and later.
     */
    public void setHtmlText(int resId) {
        String text = ResourceUtil.getString(resId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } else {
            this.setText(Html.fromHtml(text));
        }
    }

    public void setHtmlText(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } else {
            this.setText(Html.fromHtml(text));
        }
    }

    public void setHighlight(boolean isHighlight) {
        this.isHighlight = isHighlight;
    }


}
