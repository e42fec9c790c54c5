/*
 * Answers account questions by reading the app's default shared preferences through the
 * application context on each call, with no caching. Service identity comes from the int
 * SERVICE_ID, account status from the string ACCOUNT_STATUS, and plan from the int REQUEST_PAY.
 * The device id and the password flag have their own keys. canStoreSettlement combines three of
 * these checks into one answer.
 */
package jp.ne.wi2.psa.common.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.consts.Consts;

public class AccountUtil {
    public static boolean isJComAccount() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // A missing SERVICE_ID reads as 0, which matches neither of the literal ids 1 and 2 used
        // here.
        return (pref.getInt("SERVICE_ID", 0) == 1);
    }

    public static boolean isBicSimAccount() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        return (pref.getInt("SERVICE_ID", 0) == 2);
    }

    public static boolean isKonicaMinolta() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        return Consts.ServiceId.KONICA_MINOLTA.intValue() == pref.getInt("SERVICE_ID", 0);
    }

    public static boolean isWi2Account() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        return Consts.ServiceId.Wi2.intValue() == pref.getInt("SERVICE_ID", 0);
    }

    public static boolean isTrialAccount() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // Status is stored as a string and compared by string equality. A missing key defaults to
        // "0", which makes this check and the free and paid checks all false.
        return "2".equals(pref.getString("ACCOUNT_STATUS", "0"));
    }

    public static boolean isFreeAccount() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        return "3".equals(pref.getString("ACCOUNT_STATUS", "0"));
    }

    public static boolean isPaidAccount() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        return "4".equals(pref.getString("ACCOUNT_STATUS", "0"));
    }

    public static boolean isSinglePlanAccount() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // REQUEST_PAY is read as an int, unlike ACCOUNT_STATUS; only the value 4 counts, and an
        // absent key reads as 0.
        return 4 == pref.getInt("REQUEST_PAY", 0);
    }

    public static boolean isEconnectAccount() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        return Consts.ServiceId.ECONNECT.intValue() == pref.getInt("SERVICE_ID", 0);
    }

    public static boolean isGakuninAccount() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        return Consts.ServiceId.GAKUNIN.intValue() == pref.getInt("SERVICE_ID", 0);
    }

    public static boolean canStoreSettlement() {
        // True only for service id 1 or 2 with REQUEST_PAY of 4; for example, SERVICE_ID 2 with
        // REQUEST_PAY 0 gives false.
        return (isJComAccount() || isBicSimAccount()) && isSinglePlanAccount();
    }

    public static String getDeviceId() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        return pref.getString("DEVICE_ID", "");
    }

    public static boolean isPassword() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        return pref.getInt("ACCOUNT_IS_PASSWORD", 0) == 1;
    }
}
