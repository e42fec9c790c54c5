package jp.ne.wi2.psa.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.background.service.LocalPushIntentService;

/**
 * 通知(常駐通知・ローカルプッシュ)のユーティリティクラス.
 */
public final class NotificationUtil {

    private NotificationUtil() {
    }

    /**
     * 常駐サービス(TotalTrafficService, VPN)用の通知を作成します. Tapping it opens the app.
     *
     * @param context コンテキスト
     * @return 通知
     */
    public static Notification getNotification(Context context) {
        Notification.Builder builder = createBuilder(context,
                R.string.notify_status_channel_id, R.string.notify_status_channel_name,
                NotificationManager.IMPORTANCE_LOW)
                .setContentText(context.getString(R.string.notify_foreground_text))
                .setOngoing(true);
        // The foreground id is the request code, which keeps this PendingIntent apart from those
        // of the local pushes.
        PendingIntent launch = createLaunchIntent(context, ResourceUtil.getInteger(R.integer.local_push_foreground));
        if (launch != null) {
            builder.setContentIntent(launch);
        }
        return builder.build();
    }

    /**
     * ローカルプッシュを送信します.
     * <p>
     * The kind is the integer resource of its notification id: R.integer.local_push_spot (joined
     * a spot), R.integer.local_push_vpn (traffic encrypted) or R.integer.local_push_wicert (joined
     * a Free Wi-Fi spot that has a landing page). With a landing page URL the tap opens it through
     * LocalPushIntentService; otherwise the tap opens the app. A later push of the same kind
     * replaces the earlier one.
     *
     * @param ssid               SSID(引用符可)。VPNの場合はnull
     * @param url                タップ時に開くURL。ない場合はnull
     * @param notificationIdRes  通知IDの integer リソース
     */
    public static void sendLocalPush(String ssid, String url, int notificationIdRes) {
        Context context = PSAApp.getContext();
        // Quotes around the SSID are trimmed; with no SSID the name is empty, and the VPN text
        // does not use it.
        String name = ssid == null ? "" : WifiUtil.trimQuote(ssid);
        String text;
        if (notificationIdRes == R.integer.local_push_vpn) {
            text = context.getString(R.string.notify_vpn_text);
        } else if (notificationIdRes == R.integer.local_push_wicert) {
            text = context.getString(R.string.notify_wicert_text, name);
        } else {
            // Any other resource, local_push_spot included, gets the spot text.
            text = context.getString(R.string.notify_spot_text, name);
        }

        int notificationId = ResourceUtil.getInteger(notificationIdRes);
        PendingIntent contentIntent;
        if (StringUtil.isNotBlank(url)) {
            Intent intent = LocalPushIntentService.startActionWicertPushTap(context, url);
            // The notification id doubles as the request code, so each push kind has its own
            // PendingIntent, and FLAG_UPDATE_CURRENT puts in the latest URL.
            contentIntent = PendingIntent.getService(context, notificationId, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = createLaunchIntent(context, notificationId);
        }
        notify(context, notificationId, text, contentIntent);
    }

    /**
     * 位置情報の「常に許可」「正確な位置情報」を促すローカルプッシュを送信します. Tapping it
     * opens the app.
     */
    public static void sendBootLocalPush() {
        Context context = PSAApp.getContext();
        int notificationId = ResourceUtil.getInteger(R.integer.local_push_boot);
        // The boot push uses its own id as the request code, so its launch intent does not replace
        // that of another notification.
        notify(context, notificationId, context.getString(R.string.notify_boot_location_text),
                createLaunchIntent(context, notificationId));
    }

    private static void notify(Context context, int notificationId, String text, PendingIntent contentIntent) {
        Notification.Builder builder = createBuilder(context,
                R.string.notify_local_push_channel_id, R.string.notify_local_push_channel_name,
                NotificationManager.IMPORTANCE_DEFAULT)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already shown replaces that notification, so only the latest push of
        // each kind stays.
        manager.notify(notificationId, builder.build());
    }

    /**
     * Builder with title and icon; from API 26 the channel is created (again, harmlessly) and set.
     */
    private static Notification.Builder createBuilder(Context context, int channelIdRes, int channelNameRes, int importance) {
        Notification.Builder builder;
        // Channels exist only from API 26; earlier releases build without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getString(channelIdRes);
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(channelNameRes), importance);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(context.getString(R.string.notify_title));
    }

    /**
     * アプリを起動するPendingIntent. Null when the package has no launcher activity.
     */
    private static PendingIntent createLaunchIntent(Context context, int requestCode) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return null;
        }
        // NEW_TASK is needed because the context may not be an Activity, as with PSAApp's context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on apps targeting Android 12 or later.
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
