/*
 * Opens an authorization URL in a Custom Tab, but only when the app that handles https links by
 * default also offers the Custom Tabs service. requestAuthorization asks getPackageNameToUse for a
 * package: that method finds the default browser through getDefaultBrowser, then scans the
 * services that answer the Custom Tabs connection action for the same package. A match goes to
 * launch, which pins the tab to that package. Nothing is kept between calls, and a false result
 * means no tab was opened.
 */
package jp.co.weltalin.yconnect.sso.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import java.util.List;

import jp.co.weltalin.yconnect.core.util.YConnectLogger;

/**
 * Chrome Custom Tabsの認可処理を行うクラス
 */
public class CustomTabsClient {

    private static final String TAG = "CustomTabsClient";

    /**
     * CustomTabsで認可処理を開始する
     *
     * @param context 呼び出し元のActivityやApplication
     * @param url CustomTabsで開くURL
     * @return true: 起動可能なCustomTabsが見つかった場合, false: 見つからなかった場合
     */
    public boolean requestAuthorization(Context context, Uri url) {
        YConnectLogger.debug(TAG, "Start CustomTabs requestAuthorization.");

        // A null here covers two cases: there is no default browser, or the default browser has no
        // Custom Tabs service.
        String packageName = getPackageNameToUse(context);
        if (packageName == null) {
            // CustomTabsを起動できない場合はfalseを返す
            YConnectLogger.debug(TAG, "packageName is not found.");
            return false;
        }

        launch(context, packageName, url);
        return true;
    }

    /**
     * 認可処理に利用するChrome CustomTabs対応ブラウザのパッケージ名を取得します
     * デフォルトのブラウザがCustomTabsに対応していればそのパッケージ名を返し、非対応であればnullを返します
     *
     * @param context - ユーザーが操作をしている最中のアプリケーションやActivityのContext
     * @return パッケージ名
     */
    private String getPackageNameToUse(Context context) {
        // デフォルトのブラウザを確認する
        String defaultBrowserPackageName = getDefaultBrowser(context);
        if (defaultBrowserPackageName == null) {
            // デフォルトブラウザが取得できない場合はnullを返す
            return null;
        }

        // CustomTabs対応ブラウザは android.support.customtabs.action.CustomTabsService を含むIntentを処理できること
        Intent customTabsServiceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // Flags 0 applies no extra filter, so every browser that supports Custom Tabs is listed.
        // Only the default one counts, though. For example, if the default is browser A without
        // the service and browser B has it, the method still returns null.
        List<ResolveInfo> resolvedServices = context.getPackageManager().queryIntentServices(customTabsServiceIntent, 0);
        if (resolvedServices != null) {
            for (ResolveInfo resolvedService: resolvedServices) {
                // デフォルトブラウザがCustomTabsに対応していれば利用する
                ServiceInfo serviceInfo = resolvedService.serviceInfo;
                // The first entry whose package equals the default browser's package wins. Entries
                // with a null serviceInfo are skipped rather than dereferenced.
                if (serviceInfo != null
                        && defaultBrowserPackageName.equals(serviceInfo.packageName)) {
                    String packageNameToUse = serviceInfo.packageName;
                    YConnectLogger.debug(TAG, "packageNameToUse: " + packageNameToUse);
                    return packageNameToUse;
                }
            }
        }

        // デフォルトブラウザが非対応の場合、パッケージ名を返さずnullを返す。
        return null;
    }

    /**
     * デフォルトのブラウザを返します
     *
     * @param context - ユーザーが操作をしている最中のアプリケーションやActivityのContext
     * @return デフォルトのブラウザのパッケージ名
     */
    private String getDefaultBrowser(Context context) {
        // https スキームのURLを開くIntentを解決し、デフォルトブラウザのパッケージ名を取得する
        Intent defaultBrowserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://"));
        // MATCH_DEFAULT_ONLYで現在設定されているデフォルトアプリのみを対象にする。
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(
                defaultBrowserIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo == null) {
            // 解決できるアプリがない場合はnullを返す
            return null;
        }

        // This is the package of whichever activity the system resolved. If that package exposes
        // no Custom Tabs service, the scan in getPackageNameToUse finds no match and requests fall
        // back to false.
        return resolveInfo.activityInfo.packageName;
    }

    /**
     * CustomTabsでURLを開く
     *
     * @param context 呼び出し元のActivityやApplication
     * @param packageName CustomTabsを開くパッケージ名
     * @param uri CustomTabsで開くURL
     */
    private void launch(Context context, String packageName, Uri uri) {
        YConnectLogger.info(TAG, "launch CustomTabs.");
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // The builder has no options set, so the tab uses its default appearance.
        CustomTabsIntent customTabsIntent = builder.build();
        // Setting the package makes the checked browser open the URL, instead of letting the
        // system pick another handler.
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.launchUrl(context, uri);
    }
}
