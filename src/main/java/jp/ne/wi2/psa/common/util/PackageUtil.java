package jp.ne.wi2.psa.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import jp.ne.wi2.psa.BuildConfig;
import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;

/**
 * アプリのパッケージ情報のユーティリティクラス.
 */
public final class PackageUtil {
    private static final String LOG_TAG = "PackageUtil";

    private PackageUtil() {
    }

    /**
     * インストール済みアプリのバージョン名を取得します.
     * <p>
     * Falls back to BuildConfig.VERSION_NAME when the package manager has no version name.
     *
     * @param context コンテキスト
     * @return バージョン名(例: "1.15.5")
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package with no versionName returns null here and takes the fallback below.
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception e) {
            // A lookup failure is logged and also ends with BuildConfig.VERSION_NAME.
            Log.w(LOG_TAG, "getVersionName", e);
        }
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Wi2アクセスポイント(WISPr認証)に送るUser-Agentを取得します.
     * <p>
     * Example: "PSA/1.15.5 (Android 14; Pixel 8)".
     *
     * @return User-Agent
     */
    public static String getWi2APUserAgent() {
        // RELEASE and MODEL are inserted as they are, spaces included.
        return String.format("PSA/%s (Android %s; %s)",
                getVersionName(PSAApp.getContext()), Build.VERSION.RELEASE, Build.MODEL);
    }
}
