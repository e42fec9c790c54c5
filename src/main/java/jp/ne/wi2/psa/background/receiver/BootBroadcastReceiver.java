/*
 * Starts the app's background work when a broadcast arrives, or when called directly with isUpdate
 * set. startServices returns early unless a debug resource flag is on and an account user ID is
 * set. On a fresh start it stores traffic counters as baselines and schedules a local-push timer
 * on the main looper; on update it stops that timer instead. It then registers or unregisters the
 * Wi-Fi scan and suggestion receivers depending on the device maker and settings, and starts
 * TotalTrafficService unless the static flag says it already runs.
 */
package jp.ne.wi2.psa.background.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.background.service.ReceiverRegistService;
import jp.ne.wi2.psa.background.service.TotalTrafficService;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.log.WiFiLog;
import jp.ne.wi2.psa.common.util.DateUtil;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.NotificationUtil;
import jp.ne.wi2.psa.common.util.PermissionUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;

/**
 * BootBroadcastReceiver.
 *
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "BootBroadcastReceiver";

    /**
     * Shared by setLocalPushTimer and stopLocalPushTimer; null whenever no timer is scheduled.
     */
    private static Timer pushTimer;
    /**
     * Counts pushes for the limit in sendLocalPush. From its initial 0: one push is sent at once,
     * the count is set to 1, daily runs raise it to 2 and 3 and send, and the run that raises it
     * to 4 cancels the timer, giving three pushes. A later call starts from whatever count is
     * left.
     */
    private static int timerCount;

    /** TotalTrafficServiceが起動済みかのフラグ. */
    public static boolean startTotalTrafficService = false;

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Always passes false, so every received broadcast resets the traffic baselines and
        // reschedules the push timer.
        startServices(context, false);
    }

    /**
     * Service開始.
     */
    public static void startServices(final Context context, boolean isUpdate) {

        // Resource flag acts as a master switch; when false, nothing below runs, not even the
        // receiver unregistering.
        if (! ResourceUtil.getBoolean(R.bool.debug_wifi_receiver_start)) {
            return;
        }
        // No account means no services; an empty user ID returns before any state is touched.
        if (MyStatus.getInstance().getAccountUserId().isEmpty()) {
            return;
        }

        if (! isUpdate) {
            //前回のネットワークトラフィックを保存
            SharedPreferences sp =
                    PreferenceManager
                            .getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = sp.edit();
            // TrafficStats counts bytes since device boot; if the device reports a counter as
            // unsupported (-1), the stored sum is negative.
            long beforeTotalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
            long beforeMobileBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
            edit.putLong("BEFORE_TOTAL_BYTES", beforeTotalBytes);
            edit.putLong("BEFORE_MOBILE_BYTES", beforeMobileBytes);
            // apply writes the two baselines asynchronously, so readers in the same process see
            // them at once but the disk write may lag.
            edit.apply();

            //起動時間を決めてローカルプッシュ
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper, so the timer setup runs after this method returns rather
            // than inside it.
            handler.post(new Runnable() {
                public void run() {
                    setLocalPushTimer();
                }
            });


        } else {
            //ローカルプッシュのタイマーを停止する
            stopLocalPushTimer();
        }

        Log.d(LOG_TAG, "onReceive start");

        // For these manufacturers all three Wi-Fi receivers are removed, whatever the settings
        // say.
        if (DeviceUtil.isIgnoringSuggestionManufacturer()) {
            //サジェスチョン無効用Receiver登録解除
            ReceiverRegistService.getInstance().unregisterSuggestionReceiver();
            ReceiverRegistService.getInstance().unregisterWifiScanResultReceiver();
            ReceiverRegistService.getInstance().unregisterWifiScanResultSuggestionReceiver();
        } else {
            // 登録されているWiFiの情報保存かWiFiの不安定ネットワーク検知が必要か確認し、必要な場合のみWiFi関連Receiverの登録をする
            if (FringeSettings.useFringeSettings() || WiFiLog.getInstance().useWiFiScan()) {
                // Only the scan-result receiver's state is checked; it stands in for all three,
                // which are registered together.
                if (!ReceiverRegistService.getInstance().isRegisterWifiScanResultReceiver()) {
                    //サジェスチョン用Receiver登録
                    ReceiverRegistService.getInstance().registerSuggestionReceiver();
                    //WiFiScan用Receiver登録
                    ReceiverRegistService.getInstance().registerWifiScanResultReceiver();
                    //サジェスチョン削除用Receiver登録
                    ReceiverRegistService.getInstance().registerWifiScanResultSuggestionReceiver();
                }
            } else {
                //サジェスチョン無効用Receiver登録解除
                ReceiverRegistService.getInstance().unregisterSuggestionReceiver();
                ReceiverRegistService.getInstance().unregisterWifiScanResultReceiver();
                ReceiverRegistService.getInstance().unregisterWifiScanResultSuggestionReceiver();
            }
        }

        // Exact string match on the release name, so "6.0.1" takes the first branch, not the
        // permission-gated one.
        if (! "6.0".equals(Build.VERSION.RELEASE)) {
            // Skips starting when the static flag says the service is already running.
            if (! startTotalTrafficService) {
                if (Build.VERSION.SDK_INT >= 26) {
                    // From API 26 a service started from the background must be started as a
                    // foreground service.
                    context.startForegroundService(new Intent(PSAApp.getContext(), TotalTrafficService.class));
                } else {
                    context.startService(new Intent(PSAApp.getContext(), TotalTrafficService.class));
                }
            }
        } else {
            // Android6.0は設定変更の権限がある場合のみ処理する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(context) && (! startTotalTrafficService)) {
                    context.startService(new Intent(PSAApp.getContext(), TotalTrafficService.class));
                }
            }
        }
    }

    /**
     * Service停止.
     */
    public static void stopServices(Context context) {

        // Unregisters receivers before stopping the traffic service; the startTotalTrafficService
        // flag is not touched here.
        ReceiverRegistService.getInstance().unregisterReceiver();

        // TotalTrafficServiceを停止する
        context.stopService(new Intent(PSAApp.getContext(), TotalTrafficService.class));
    }

    /**
     * ローカルプッシュ通知設定.
     */
    private static void setLocalPushTimer() {
        // The local push is only used from API 30 upward.
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }

        // タイマーが動いているならキャンセル
        stopLocalPushTimer();

        // 条件を満たしているか確認。
        if (!sendLocalPush()) {
            return;
        }

        //現在時刻
        long nowTimeMillis = Calendar.getInstance().getTimeInMillis();
        //区切りになる12時の時刻
        long dateLineTimeMillis = DateUtil.getNextMs(12, 0);
        //次回開始までの設定
        long startDelayTime = dateLineTimeMillis - nowTimeMillis;
        Log.d(LOG_TAG, "時間(分)　" + startDelayTime / 1000 / 60);

        timerCount = 1;

        pushTimer = new Timer();
        // Repeats every 86,400,000 ms (24 hours) after the first delay.
        pushTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    //通知送信。そのまま送り続ける
                    timerCount++;
                    if (!sendLocalPush()) {
                        // Cancels this task and then the whole timer, which also clears pushTimer.
                        cancel();
                        stopLocalPushTimer();
                    }
                } catch (Exception e) {
                    // Catching here keeps an exception from ending the Timer's thread, which would
                    // stop all later runs.
                    Log.d(LOG_TAG, "handler post error. " + e.getMessage());
                }
            }
        }, startDelayTime, 1000 * 60 * 60 * 24);
    }

    private static void stopLocalPushTimer() {
        //タイマーが動いていたら停止する
        if (null != pushTimer) {
            // purge drops cancelled tasks from the queue; setting null marks the timer as stopped
            // for later checks.
            pushTimer.cancel();
            pushTimer.purge();
            pushTimer = null;
        }
    }

    private static boolean sendLocalPush() {
        // Gives up once more than three pushes have been counted.
        if (3 < timerCount) {
            return false;
        }
        // No push is needed when background location is allowed and location accuracy is granted.
        if (PermissionUtil.checkBackgroundLocationPermissions(PSAApp.getContext()) &&
                PermissionUtil.isAccuracyLocation(PSAApp.getContext())) {
            return false;
        }
        //送信する
        NotificationUtil.sendBootLocalPush();
        //送信したのでtrueを戻す
        return true;
    }


}
