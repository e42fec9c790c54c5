/*
 * Input filter that admits an inserted span only if all its characters are ASCII letters or
 * digits.
 */
package jp.ne.wi2.psa.common.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * パスワードに使用する文字列のフィルタ.
 *
 */
public class PasswordFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        if (source.toString().matches("^[a-zA-Z0-9]+$")) {
            return source;
        }
        // Returning empty drops the whole insertion, valid characters included.
        return "";
    }
}
