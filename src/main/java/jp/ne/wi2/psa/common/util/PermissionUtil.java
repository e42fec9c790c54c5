package jp.ne.wi2.psa.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * 実行時パーミッションの確認ユーティリティクラス.
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * おおよその位置情報(ACCESS_COARSE_LOCATION)が許可されているか.
     */
    public static boolean checkCoarseLocationPermissions(Context context) {
        // Coarse alone is granted when the user picks approximate location.
        return isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * 位置情報(ACCESS_FINE_LOCATION)が許可されているか.
     */
    public static boolean checkLocationPermissions(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * バックグラウンドでの位置情報利用が許可されているか.
     * <p>
     * Before Android 10 there is no separate background permission; the foreground location
     * permission covers it.
     */
    public static boolean checkBackgroundLocationPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below API 29 this is the same check as checkLocationPermissions.
            return checkLocationPermissions(context);
        }
        return isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * 正確な位置情報が許可されているか.
     * <p>
     * From Android 12 the user may grant only approximate location (coarse without fine); that
     * is not accurate.
     */
    public static boolean isAccuracyLocation(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * 通知(POST_NOTIFICATIONS)が許可されているか. Below Android 13 no permission is needed.
     */
    public static boolean checkPostNotificationPermissions(Context context) {
        // Below API 33 no runtime grant exists, so true is returned even when the user has turned
        // notifications off in settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    private static boolean isGranted(Context context, String permission) {
        // Works on every API level; a permission not declared in the manifest is reported as not
        // granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
