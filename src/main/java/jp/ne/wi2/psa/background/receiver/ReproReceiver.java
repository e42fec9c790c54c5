/*
 * Handles Repro push broadcasts after the SDK's own receiver has run. It skips pushes the SDK will
 * display itself or has already seen, marks the rest as received, and records an event. It then
 * shows an in-app banner through the static HomeActivity reference when that is set, and posts a
 * system notification that opens HomeActivity with the full payload. The notification ID is fixed
 * at 0, so a new push replaces the one shown before.
 */
package jp.ne.wi2.psa.background.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import io.repro.android.Repro;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;

public class ReproReceiver extends io.repro.android.ReproReceiver {

    private static final String TAG = "ReproReceiver";

    /**
     * Static reference; when null the banner step is skipped and only the system notification is
     * posted.
     */
    public static HomeActivity activity;

    /**
     * Repro のプッシュ通知を受け取ります。
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);

        // Repro のペイロードからプッシュ通知内容を受け取ります。
        Bundle extras = intent.getExtras();

        // Order matters: the SDK-handled check comes first, then the duplicate check, then the
        // mark, so a push is marked only once this receiver owns it.
        if (!Repro.applicationShouldHandlePushNotification(context, extras)) {
            Log.d(TAG, "Ignore push notification: it will be handled by Repro SDK");
            return;
        }

        if (Repro.isAlreadyReceivedPushNotification(context, extras)) {
            Log.d(TAG, "Ignore push notification: it was already received");
            return;
        }

        Log.d(TAG, "Mark push notification as received");
        // Marking before display makes a redelivered copy of this push stop at the duplicate check
        // above.
        Repro.markPushNotificationReceived(context, extras);

        // Title and body stay null when their keys are missing; both are used as-is for the banner
        // and the notification.
        String title = null;
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }
        String body = null;
        if (extras.containsKey("body")) {
            body = extras.getString("body");
        }

        // Repro イベントを収集します。
        ReproHelper.shared().track(REvent.Main.PUSH_NOTIFY_RECEIVED);

        // Defaults to an empty string, not null, when the payload has no notice_id.
        String noticeId = "";
        if (extras.containsKey("notice_id")) {
            noticeId = extras.getString("notice_id");
            Log.d("Receive notice", "notice_id = " + noticeId );
        }

        // バナーを表示
        if(activity != null){
            activity.showBaner(title, body, noticeId);
        }

        // プッシュ通知のメッセージを抽出します。
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_notification)
                .setAutoCancel(true);

        // タップ時は HomeActivity を起動します。
        Intent mIntent = new Intent(context, HomeActivity.class);
        // payload の値を受け渡します。
        mIntent.putExtras(extras);

        // Request code 0 with the update flag, so the same PendingIntent slot is reused by every
        // push and carries the latest push's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                mIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Replaces any earlier content intent; tapping the notification delivers the latest push's
        // extras to HomeActivity.
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating an existing channel or group again updates it
        // rather than failing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // チャンネルID
            String channelId = context.getString(R.string.repro_channel_id);
            String channelName = context.getString(R.string.repro_channel_name);
            builder.setChannelId(channelId);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // システムに登録
            NotificationChannelGroup group  = new NotificationChannelGroup(channelId, channelName);
            builder.setGroup(group.getId());
            builder.setGroupSummary(true);
            mChannel.setGroup(group.getId());
            manager.createNotificationChannelGroup(group);
            manager.createNotificationChannel(mChannel);
        }

        // Nothing is posted when both title and body are null, although the event, banner and
        // channel setup above still ran.
        if (title != null || body != null) {
            Notification notification = builder.build();
            // プッシュ通知を表示します。
            manager.notify(0, notification);
        }
    }
}
