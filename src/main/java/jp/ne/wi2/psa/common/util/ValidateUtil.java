/*
 * Input checks for sign-up and login forms. The String-returning checks give an empty string when
 * the input is valid and a localized error message otherwise, while the boolean checks test format
 * alone.
 */
package jp.ne.wi2.psa.common.util;

import android.app.Activity;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.wi2.psa.R;

public class ValidateUtil {

    /**
     * Case-insensitive, with the ^ and $ anchors, so find() must match the whole string; the final
     * domain label must be 2 to 6 letters.
     */
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * Checks run in order: empty, then length 8 to 20, then letters and digits only. The first
     * failure picks the message, and the activity argument is not read.
     */
    public static String isRightPassword(String paramPassword, Activity activity) {
        if (TextUtils.isEmpty(paramPassword)) {
            return ResourceUtil.getString(R.string.error_empty_password);
        } else if (!isPassword(paramPassword)) {
            return ResourceUtil.getString(R.string.error_invalid_password);
        } else if (!paramPassword.matches("[0-9a-zA-Z]+")) {
            return ResourceUtil.getString(R.string.error_invalid_password);
        }

        return "";
    }

    /**
     * Checks only for empty and for the 8 to 20 length, without the letters-and-digits test of the
     * String variant.
     */
    public static boolean isRightPassword(String paramPassword) {
        if (TextUtils.isEmpty(paramPassword)
            || !isPassword(paramPassword)) {
            return false;
        }
        return true;
    }

    /**
     * A mismatch is checked first, so it is reported before any format error in the new password;
     * a null newPaswd throws at equals.
     */
    public static String isRightPassword(String newPaswd, String confirmPaswd, Activity activity) {
        if (!newPaswd.equals(confirmPaswd)) {
            return ResourceUtil.getString(R.string.password_not_match);
        }

        String validatePaswd = isRightPassword(newPaswd, activity);
        if (!"".equals(validatePaswd)) {
            return validatePaswd;
        }

        return "";
    }

    public static String isBirthday(String birthday) {
        if (TextUtils.isEmpty(birthday)) {
            return ResourceUtil.getString(R.string.error_enter_birthday);
        }
        return "";
    }

    public static boolean isEmail(String email) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);
        return matcher.find();
    }

    public static boolean isPassword(String password) {
        return password.length() >= 8 && password.length() <= 20;
    }

    public static boolean matchPasswordRequirements(String s) {
        // True when the string has at least 6 characters and contains one character repeated at
        // least six times in a row, as in "aaaaaa".
        return s.length() >= 6 && s.matches(".*(.)\\1{5,}.*");
    }
}
