/*
 * Static, non-instantiable string helpers: case conversion between camelCase and snake_case, blank
 * and null checks, splitting with trimming, and compact number formatting for counts. camelize is
 * built on splitItems and capitalize, and the blank checks share the private isEmpty.
 */
package jp.ne.wi2.psa.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class StringUtil {

    private static final Integer NUMBER_K = 1000;
    private static final Integer NUMBER_10K = 10000;
    private static final String UNIT_K = "k";

    private StringUtil() {
    }

    /**
     * Starts a new word at each uppercase character after the first and lowercases every word.
     * "userId" becomes "user_id", and "URL" becomes "u_r_l" because each capital starts its own
     * word.
     */
    public static String decamelize(String target) {
        if (target == null) {
            return null;
        }
        if (target.length() <= 1) {
            return target.toLowerCase(Locale.ENGLISH);
        }
        StringBuilder sb = new StringBuilder();
        int position = 0;
        for (int i = 1; i < target.length(); i++) {
            if (Character.isUpperCase(target.charAt(i))) {
                if (sb.length() != 0) {
                    sb.append('_');
                }
                sb.append(target.substring(position, i).toLowerCase(Locale.ENGLISH));
                position = i;
            }
        }
        if (sb.length() != 0) {
            sb.append('_');
        }
        sb.append(target.substring(position, target.length()).toLowerCase(Locale.ENGLISH));
        return sb.toString();
    }

    /**
     * Text with no underscore comes back unchanged, not lowercased. Otherwise the text is
     * lowercased, split on "_" and trimmed, and each piece after the first is capitalised, so
     * "USER_ID" becomes "userId".
     */
    public static String camelize(String target) {
        if (target == null) {
            return null;
        }

        List<String> list = splitItems(target, "_");
        if (list.size() <= 1) {
            return target;
        }

        list = splitItems(target.toLowerCase(), "_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            String each = list.get(i);
            if (i == 0) {
                sb.append(each);
            } else {
                sb.append(StringUtil.capitalize(each));
            }
        }
        return sb.toString();
    }

    public static String capitalize(String s) {
        if (StringUtil.isEmpty(s)) {
            return s;
        }
        char[] chars = s.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        return new String(chars);
    }

    public static boolean isBlank(CharSequence cs) {
        if (isEmpty(cs)) {
            return true;
        }
        int strLen = cs.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * With no arguments it returns true. Once result is false, the && stops any further isNotBlank
     * calls.
     */
    public static boolean isNotBlanks(CharSequence... css) {
        boolean result = true;
        for (CharSequence cs : css) {
            result = result && isNotBlank(cs);
        }
        return result;
    }

    /**
     * Null-safe: two nulls are equal, and a null compared with a non-null is not.
     */
    public static boolean equals(String a, String b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null) {
            return false;
        }
        return a.equals(b);
    }

    public static List<String> splitItems(String target, String delimiters) {
        return splitItems(target, delimiters, 0);
    }

    /**
     * delimiters is a regular expression, not a set of literal characters. With limit 0,
     * String.split drops trailing empty pieces, so "a,b,," gives [a, b]; each piece is trimmed.
     */
    public static List<String> splitItems(String target, String delimiters, Integer limit) {
        List<String> result = new ArrayList<String>();
        if (target == null) {
            return result;
        }
        String[] token = target.split(delimiters, limit);
        for (String _itr : token) {
            result.add(_itr.trim());
        }
        return result;
    }

    public static List<String> removeEmptyStr(List<String> strings) {
        List<String> newArray = new ArrayList<>();
        for (String _itr : strings) {
            if (!isBlank(_itr)) {
                newArray.add(_itr);
            }
        }
        return newArray;
    }

    private static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * Removes at most one quote from each end, so "'abc'" becomes "abc" and "abc" stays as it is.
     */
    public static String trimSingleQuotation(String str) {
        int length = str.length();
        int startOffset = str.startsWith("\'") ? 1 : 0;
        int endOffset = str.endsWith("\'") ? length - 1 : length;
        return str.substring(startOffset, endOffset);
    }

    public static String toString(Double value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    public static String toString(Long value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * Below 1000 the count is shown as is. From 1000 to 9999 it is divided by 1000 and truncated
     * to one decimal, so 9999 becomes "9.9k". From 10000 up, integer division drops the fraction,
     * so 12345 becomes "12k". A null value throws when it is unboxed.
     */
    public static String calculationCount(Long value) {
        if (value < NUMBER_K) {
            return String.valueOf(value);
        } else if (value < NUMBER_10K) {
            return new BigDecimal(value).divide(new BigDecimal(NUMBER_K))
                    .setScale(1, BigDecimal.ROUND_DOWN)
                    .toString() + UNIT_K;
        } else {
            return String.valueOf((value / NUMBER_K)) + UNIT_K;
        }
    }

    /**
     * Uses find(), so a match anywhere in s counts unless the pattern has anchors; the pattern is
     * compiled on every call.
     */
    public static boolean patternMatch(String s, String pattern) {
        return Pattern.compile(pattern).matcher(s).find();
    }

    public static String nullToDefault(String originalString, String defaultString) {
        return (originalString == null) ? defaultString : originalString;
    }
}
