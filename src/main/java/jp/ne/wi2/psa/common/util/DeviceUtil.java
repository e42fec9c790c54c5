/*
 * Static checks of device settings and capabilities through Android system services, plus
 * switching Wi-Fi on and off. The no-argument checks take the application context from
 * PSAApp.getContext(), while the others use the Context or WifiManager passed in. Most checks
 * catch any exception, log it and answer false, so a failure reads as "not enabled".
 * changeWifiSwitchOn blocks the calling thread while it polls for the switch to take effect.
 */
package jp.ne.wi2.psa.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.log.Log;

public class DeviceUtil {
  private static final String LOG_TAG = "DeviceUtil";

  /**
   * GPSの設定状態チェック（ロケーション設定）
   *
   */
  public static boolean isGpsEnabled() {
    try {
      LocationManager locManager =
          (LocationManager) PSAApp.getContext().getSystemService(Context.LOCATION_SERVICE);
      // Asks only about the GPS provider, so network-only location counts as disabled.
      return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage());
      return false;
    }
  }

  /** 通知許可のチェック */
  public static boolean areNotificationsEnabled() {
    try {
      // Reports the app-wide notification switch as NotificationManagerCompat sees it.
      final NotificationManagerCompat manager = NotificationManagerCompat.from(PSAApp.getContext());
      return manager.areNotificationsEnabled();
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage());
      return false;
    }
  }

  /**
   * 端末メーカーがOPPOかどうかのチェック
   */
  public static boolean isOppoDevice() {
    try {
      // The match ignores case, so "oppo" also counts.
      if ("OPPO".equalsIgnoreCase(Build.MANUFACTURER)) {
        // OPPOなのでtrue
        return true;
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage());
    }
    return false;
  }

  /**
   * Wi-Fi Passpoint対応端末かどうかのチェック
   */
  public static boolean isWifiPasspointEnabled(Context context) {
    boolean wifiEnabled = false;
    try {
      final PackageManager packageManager = context.getPackageManager();
      // Checks the platform feature flag, which says whether the device supports Passpoint, not
      // whether it is switched on.
      wifiEnabled = packageManager.hasSystemFeature("android.hardware.wifi.passpoint");
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage(),e);
    }
    return wifiEnabled;
  }

  /**
   * WI-FI を ON にする。<br>
   * 無効だった場合は有効化して待つ
   */
  public static boolean changeWifiSwitchOn(WifiManager wifi) {
    if (wifi.isWifiEnabled()) {
      // 有効ならtrue
      return true;
    }
    // The switch does not take effect at once, so the loop below polls for it.
    wifi.setWifiEnabled(true);

    // 最大2.5秒間待つ。
    int counter = 6;
    try {
      while (--counter > 0 && ! wifi.isWifiEnabled()) {
        Thread.sleep(500);
      }
    } catch (InterruptedException e) {
      // An interrupt ends the waiting, and the code still falls through to the final check.
      Log.e(LOG_TAG, String.format("changeWifiSwitchOn: %s", e.getMessage()));
    }

    // Wi-Fiが有効かどうか
    if (! wifi.isWifiEnabled()) {
      Log.d(LOG_TAG, "WIFI IS DISABLED");
      return false;
    }
    // 有効ならtrue
    return true;
  }

  /**
   * WI-FI を OFF にする。<br>
   * 有効だった場合のみ
   */
  public static void changeWifiSwitchOff(WifiManager wifi) {
    if (! wifi.isWifiEnabled()) return; // ALREADY OFF

    wifi.setWifiEnabled(false);
  }

  /**
   * PowerManager.isIgnoringBatteryOptimizations(packageName)
   * @return true is OK.
   */
  public static boolean isIgnoringBatteryOptimizations(final Context context) {
    boolean ignoringBatteryOptimizations = false;
    // Before API 23 the answer is true without asking PowerManager.
    if (23 <= Build.VERSION.SDK_INT) {
      // API 23(Android M)未満は対応しない
      final PowerManager powerManager = context.getSystemService(PowerManager.class);
      ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
      Log.d(LOG_TAG, "isIgnoringBatteryOptimizations = " + ignoringBatteryOptimizations);
    } else {
      ignoringBatteryOptimizations = true;
    }
    return ignoringBatteryOptimizations;
  }

  /**
   * @return true ... API 28 より新しい OPPO 端末
   */
  public static boolean isIgnoringSuggestionManufacturer() {
    try {
      // Android API 28 (Pie) 以下
      if (Build.VERSION.SDK_INT <= 28) {
        return false;
      }
      // OPPO
      if ("OPPO".equalsIgnoreCase(Build.MANUFACTURER)) {
        return true;
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage());
    }
    return false;
  }
}
