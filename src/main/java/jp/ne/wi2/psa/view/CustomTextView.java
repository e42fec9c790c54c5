/*
 * Text view with the attribute-selected font that can show HTML, turn one substring into a
 * tappable colored link, or darken while pressed. It consumes touches only in highlight mode or
 * once setLinkText has switched on link mode; otherwise onTouchEvent returns false and the parent
 * handles them. setLinkText works on the text already set, so setText or setHtmlText has to be
 * called first.
 */
package jp.ne.wi2.psa.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;

/**
 * 指定のフォントが適用されたTextView
 */
public class CustomTextView extends AppCompatTextView {

    private boolean isHighlight = false;
    private boolean isLinkMode = false;

    private static Typeface typeface;

    public CustomTextView(Context context){
        super(context);
        if(isInEditMode()){
            return;
        }
    }

    public CustomTextView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        if(isInEditMode()){
            return;
        }
        TypeFaceApplier.applyTypeface(context, attributeSet, this);
    }

    public CustomTextView(Context context, AttributeSet attributeSet, int defStyleAttr){
        super(context, attributeSet, defStyleAttr);
        if(isInEditMode()){
            return;
        }
        TypeFaceApplier.applyTypeface(context, attributeSet, this);

    }

    /**
     * Highlight mode takes priority: it darkens on ACTION_DOWN (black at alpha 100), clears on
     * ACTION_UP and forwards to the TextView handler. Link mode also forwards, so
     * LinkMovementMethod can route the tap to the ClickableSpan.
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
        }
        if (this.isLinkMode) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Looks the string up by resource id and parses it as HTML. API 24 and later use compact mode,
     * which separates block elements with a single newline, and older versions fall back to the
     * one-argument fromHtml.
     */
    public void setHtmlText(int resId) {
        String text = ResourceUtil.getString(resId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } else {
            this.setText(Html.fromHtml(text));
        }
    }

    /**
     * Same parsing as the resource-id variant, for text already in hand.
     */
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

    /**
     * Wraps the first occurrence of text in the current content with a click span and the link
     * color. Example: content "Agree to Terms" with text "Terms" gives start 9 and end 14. If text
     * is absent, indexOf returns -1 and setSpan rejects the range with an
     * IndexOutOfBoundsException.
     */
    public void setLinkText(String text, OnClickListener listener) {
        this.isLinkMode = true;
        final int startIndex = this.getText().toString().indexOf(text);
        final int endIndex = startIndex + text.length();
        // The spannable is built from the plain string, so any styling already on the text, such
        // as spans from setHtmlText, is dropped.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(this.getText().toString());

        spannable.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(final View view) {
                        // The listener receives this CustomTextView, not the view passed to the
                        // span.
                        listener.onClick(CustomTextView.this);
                    }
                },
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(
                new ForegroundColorSpan(ResourceUtil.getColor(R.color.link_text_color)),
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.setText(spannable);
        // Without LinkMovementMethod, the ClickableSpan would never receive the tap.
        this.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
