/*
 * Parses numeric strings after trimming surrounding whitespace. When the text is null, blank or
 * not a number, it returns the caller's default, or zero for the one-argument forms.
 */
package jp.ne.wi2.psa.common.util;

/**
 * 数値文字列の変換ユーティリティ。変換できない文字列（空文字列、null を含む）は既定値になります。
 */
public class NumberUtil {

    private NumberUtil() {
    }

    public static int toInt(String value) {
        return toInt(value, 0);
    }

    public static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static long toLong(String value) {
        // The default here is 0L, never null, so the unboxing on return cannot fail.
        Long result = toLong(value, 0L);
        return result;
    }

    public static Long toLong(String value, Long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static Double toDouble(String value, Double defaultValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
