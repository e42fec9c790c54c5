/*
 * Writes SDK error messages to the Android log under one tag, but only after init has found the
 * host application debuggable; before init, and in release builds, err does nothing.
 */
package jp.co.galsalia.nv_vpn_sdk.internal;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * VPN SDK内部のデバッグログ.
 *
 * init で取得したアプリのデバッグ可否に従い、デバッグビルドの時だけ出力する.
 */
public class DebugLogBase {

    private static final String TAG = "NV_VPN_SDK";

    /** ログ出力の有無 */
    private static boolean enabled = false;

    /**
     * 初期化. アプリがデバッグ可能な場合のみログを有効にする.
     * @param application Application
     */
    public static void init(final Application application) {
        ApplicationInfo info = application.getApplicationInfo();
        // A missing ApplicationInfo counts as not debuggable, so logging stays off.
        enabled = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * エラーログ.
     * @param caller 呼び出し元
     * @param message メッセージ
     */
    public static void err(final Object caller, final String message) {
        if (enabled) {
            // A null caller gives an empty prefix, so the line reads ": message".
            Log.e(TAG, (caller != null ? caller.getClass().getSimpleName() : "") + ": " + message);
        }
    }
}
