/*
 * Checks a local push notification end to end. NotificationUtil posts a notification whose content
 * intent targets LocalPushIntentService, and starting that service with the saved intent opens the
 * URL in a view activity. An empty URL or an unknown action must start no activity.
 */
package jp.ne.wi2.psa.background.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.NotificationUtil;

@RunWith(RobolectricTestRunner.class)
public class LocalPushIntentServiceTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    /** The Free Wi-Fi local push: its tap goes to LocalPushIntentService, which opens the landing page. */
    @Test
    public void localPushTapOpensItsUrl() {
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:18080/lp/spot?id=7";
        // The SSID is passed with its surrounding quotes, but the expected text below is built
        // from the bare name, so the push path must strip them.
        NotificationUtil.sendLocalPush("\"Free_Wi-Fi\"", url, R.integer.local_push_wicert);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id that this resource integer holds. It is the same
        // resource passed to sendLocalPush, so the push id and this lookup must agree.
        Notification notification = shadowOf(manager).getNotification(app.getResources().getInteger(R.integer.local_push_wicert));
        assertNotNull(notification);
        assertEquals(app.getString(R.string.notify_wicert_text, "Free_Wi-Fi"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PendingIntent's saved intent is exactly what a tap would deliver. It is reused below
        // to start the service the way the system would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isServiceIntent());
        assertEquals(LocalPushIntentService.class.getName(), tap.getComponent().getClassName());

        // The launch is polled for up to 5 s rather than checked at once, so the service may start
        // the activity after onStartCommand returns.
        Robolectric.buildService(LocalPushIntentService.class, tap).create().startCommand(0, 1);
        // A one-element array lets the lambda keep the intent it found, because lambdas can only
        // capture effectively final locals.
        Intent[] opened = new Intent[1];
        assertTrue("browser", AppHosts.await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals(url, opened[0].getDataString());
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
        // not from an activity.
        assertTrue((opened[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A tap without a URL, or another action, opens nothing.
        Robolectric.buildService(LocalPushIntentService.class,
                LocalPushIntentService.startActionWicertPushTap(app, "")).create().startCommand(0, 2);
        Robolectric.buildService(LocalPushIntentService.class,
                new Intent(app, LocalPushIntentService.class).setAction("other").putExtra("lp_url", url)).create().startCommand(0, 3);
        // Waits 800 ms on a condition that never holds, giving the two starts above time to launch
        // anything before the queue is checked to be empty.
        AppHosts.await(() -> false, 800);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
