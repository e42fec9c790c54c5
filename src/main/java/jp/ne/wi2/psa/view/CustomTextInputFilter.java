package jp.ne.wi2.psa.view;

import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * Filter for CustomWrapTextView: breaks text at the character where a line runs out of room, so
 * Japanese text mixed with Latin words wraps character by character instead of at word
 * boundaries. It needs the view's width, so text set before the first layout (width 0) is left
 * as it is.
 */
public class CustomTextInputFilter implements InputFilter {

    private final TextView textView;

    public CustomTextInputFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Room for text inside the compound padding, which includes any drawables.
        int width = textView.getWidth()
                - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        // Returning null accepts the source unchanged.
        if (width <= 0 || source == null || start >= end) {
            return null;
        }
        TextPaint paint = textView.getPaint();
        SpannableStringBuilder result = null;
        // Start of the current line, and the first character not yet copied into result.
        int lineStart = start;
        int copied = start;
        for (int i = start; i < end; i++) {
            // An existing newline starts a new line without inserting a break.
            if (source.charAt(i) == '\n') {
                lineStart = i + 1;
                continue;
            }
            // Every line keeps at least one character, even one wider than the view.
            if (i > lineStart && Layout.getDesiredWidth(source, lineStart, i + 1, paint) > width) {
                if (result == null) {
                    result = new SpannableStringBuilder();
                }
                // subSequence keeps spans, so HTML styling survives.
                result.append(source.subSequence(copied, i)).append('\n');
                copied = i;
                lineStart = i;
            }
        }
        if (result == null) {
            // Fits as it is: null keeps the original text.
            return null;
        }
        // Appends everything after the last inserted break.
        result.append(source.subSequence(copied, end));
        return result;
    }
}
