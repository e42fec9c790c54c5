/*
 * Checks how the app handles push messages while a member is signed in. Each test makes a fresh
 * account on the local API server and reaches Home through SignedInLaunch.home. The first test
 * then broadcasts a push intent carrying a notice, and checks the in-app banner, the system
 * notification and its tap intent. It also checks the detail screen opened from the banner, the
 * selected tab and the server's read flag. The second test rebuilds Home from a push with no
 * notice and looks in the server's request log for a start-up call. AppHosts.settle runs after
 * each test.
 */
package jp.ne.wi2.psa.background.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.SignedInLaunch;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.fragment.setting.NotificationDetailFragment;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class ReproReceiverTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    /**
     * A notice push while Home is open: a notification, an in-app banner, and a tap on it opens the
     * notice; the notification of a later push opens the later notice.
     */
    @Test
    public void pushShowsBannerThatOpensTheNotice() {
        ApiStubServer api = AppHosts.api();
        // nanoTime keeps the address unique, so repeated tests never collide with an account
        // already on the server.
        String email = "push-" + System.nanoTime() + "@example.com";
        api.addAccount(email, "secret12", "4", 1, 1);
        HomeActivity home = SignedInLaunch.home(email, "secret12");
        // The id the server assigns links the push extras, the notification's tap intent and the
        // read check to this notice.
        long id = api.addNoticeFor(email, "Campaign", "Half price today.", "1", "");

        // The action and package category shape the intent like a Google message delivery
        // addressed to this app; the extras act as the message's data fields.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(home.getPackageName())
                .putExtra("repro", "rp-" + id)
                .putExtra("title", "Campaign")
                .putExtra("body", "Half price today.")
                .putExtra("notice_id", String.valueOf(id));
        home.sendBroadcast(push);

        // The latest alert dialog counts as the banner only when it holds the banner title view,
        // so other dialogs Home may show are not mistaken for it.
        assertTrue("banner", AppHosts.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.in_app_notification_title) != null;
        }, 10000));
        AlertDialog banner = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = banner.findViewById(R.id.in_app_notification_title);
        assertEquals("Campaign", title.getText().toString());
        assertEquals("Half price today.", ((TextView) banner.findViewById(R.id.in_app_notification_message)).getText().toString());
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both pushes are read from notification id 0, so the later push's check at 610 shows it
        // replaced the first notification rather than adding one.
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(notification);
        assertEquals("Campaign", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent exposes the intent wrapped inside the PendingIntent, which is what a tap
        // would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(String.valueOf(id), tap.getStringExtra("notice_id"));

        ((View) title.getParent()).performClick();
        // The click goes to the title's parent, the banner's clickable container; success is the
        // notice detail fragment in menu_container showing this notice's body.
        assertTrue("notice detail", AppHosts.await(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.menu_container);
            return f instanceof NotificationDetailFragment && f.getView() != null
                    && "Half price today.".contentEquals(((TextView) f.getView().findViewById(R.id.notification_detail_body)).getText());
        }, 10000));
        // Opening the notice also switches Home's tab bar to index 2.
        assertEquals(2, ((TabLayout) home.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        // The server's read flag confirms the app reported the notice as read, not only displayed
        // it.
        assertTrue(api.isNoticeRead(id, email));

        // A later push's notification opens the later notice.
        long next = api.addNoticeFor(email, "Update", "New areas.", "1", "");
        // Reuses the first intent: putExtra overwrites repro, title and notice_id, while the body
        // extra stays the same.
        home.sendBroadcast(push.putExtra("repro", "rp-" + next).putExtra("title", "Update")
                .putExtra("notice_id", String.valueOf(next)));
        assertTrue(AppHosts.await(() -> "Update".contentEquals(
                shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE)), 10000));
        tap = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(String.valueOf(next), tap.getStringExtra("notice_id"));
    }

    /** Home opened from a push that carries no notice still makes its start-up calls. */
    @Test
    public void pushWithoutNoticeOpensHome() {
        ApiStubServer api = AppHosts.api();
        String email = "track-" + System.nanoTime() + "@example.com";
        api.addAccount(email, "secret12", "4", 1, 1);
        HomeActivity home = SignedInLaunch.home(email, "secret12");
        // Settling first lets the first Home's own start-up requests land in the log before the
        // mark is taken.
        AppHosts.settle();
        // Only log lines after this index are searched, so a request from the earlier launch
        // cannot satisfy the check.
        int from = api.requestLog().size();
        // The intent carries the repro extra but no notice_id, the case where a push opens Home
        // without a notice.
        Robolectric.buildActivity(HomeActivity.class, new Intent(home, HomeActivity.class).putExtra("repro", "rp-track")).setup();
        assertTrue(AppHosts.await(() -> api.requestLog().subList(from, api.requestLog().size()).stream()
                .anyMatch(line -> line.startsWith("GET /feature/track_send_judge")), 10000));
    }
}
