// Stand-in for the Repro SDK (io.repro.android, not served): only the members this app calls.
package io.repro.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Receives Repro pushes. Standard pushes ("rpr_body", optional "rpr_title" and "rpr_url") are
 * shown here once each; pushes with a custom payload are left to the app's subclass.
 */
public class ReproReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "io.repro.android.standard";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(Repro.KEY_STANDARD_BODY)
                || Repro.isAlreadyReceivedPushNotification(context, extras)) {
            return;
        }
        Repro.markPushNotificationReceived(context, extras);

        String title = extras.getString("rpr_title");
        if (title == null) {
            title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        String body = extras.getString(Repro.KEY_STANDARD_BODY);
        String url = extras.getString("rpr_url");

        Intent open = (url != null && !url.isEmpty())
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open == null) {
            open = new Intent();
        }
        open.putExtras(extras);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = context.getApplicationInfo().icon;
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        String id = extras.getString("repro");
        manager.notify(id != null ? id.hashCode() : 0, builder.build());
    }
}
