/*
 * Walks the notice list reached from the Menu tab of a Home opened through SignedInLaunch, with
 * two notices added for a new account. The test reads rows by asking the list's adapter to build a
 * fresh row view per position. It checks the unread marks, the tab badge and the UNREAD_MESSAGE
 * preference as each notice is opened. It also follows a page notice out to an ACTION_VIEW intent
 * and fetches that intent's URL. The home field is shared with the helpers, so the test sets it
 * before any helper runs.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.SignedInLaunch;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationListFragmentTest {

    /**
     * The test method sets this, and shown, rows and row read it.
     */
    private HomeActivity home;

    /**
     * Menu > Notices lists the stand-in's notices, unread marked; a text notice opens in detail and
     * is read when the list comes back; a page notice opens its page with a session; "all read"
     * clears the rest and the badge.
     */
    @Test
    public void noticesListedThenOpened() throws Exception {
        ApiStubServer api = AppHosts.api();
        String email = "notice-" + System.nanoTime() + "@example.com";
        api.addAccount(email, "secret12", "4", 1, 1);
        // addNoticeFor returns the notice's id, which isNoticeRead takes later.
        long text = api.addNoticeFor(email, "Maintenance", "Service stops at 2:00.", "1", "");
        long page = api.addNoticeFor(email, "Your purchases", "", "4", api.baseUrl() + "web/purchasehistory");

        home = SignedInLaunch.home(email, "secret12");
        // The badge sits in the custom view of tab 2, the same tab selected below for the menu.
        View badge = ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).getCustomView().findViewById(R.id.icon_badge);

        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // The test waits for the row to exist before tapping it. Here the tap is a plain
        // performClick with no idling.
        AppHosts.await(() -> home.findViewById(R.id.menu_notification_list) != null, 5000);
        home.findViewById(R.id.menu_notification_list).performClick();
        // Both notices must be in the adapter within 10 s, because the list is filled from an API
        // answer.
        assertTrue("notice list", AppHosts.await(() -> rows().getAdapter() != null && rows().getAdapter().getCount() == 2, 10000));
        // The notice added second, "Your purchases", sits at position 0.
        assertEquals("Your purchases", title(0));
        assertTrue(unread(0) && unread(1));
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The default -1 makes a missing UNREAD_MESSAGE key fail instead of passing as 0.
        assertEquals(2, SignedInLaunch.prefs().getInt("UNREAD_MESSAGE", -1));

        // A text notice: the detail screen with its date, title and body.
        rows().performItemClick(null, 1, rows().getAdapter().getItemId(1));
        assertTrue("detail", AppHosts.await(() -> shown() instanceof NotificationDetailFragment
                && "Service stops at 2:00.".contentEquals(((TextView) shown().getView().findViewById(R.id.notification_detail_body)).getText()), 10000));
        View detail = shown().getView();
        assertEquals("Maintenance", ((TextView) detail.findViewById(R.id.notification_detail_title_label)).getText().toString());
        // The date label must not contain a "-".
        assertFalse(((TextView) detail.findViewById(R.id.notification_detail_date_label)).getText().toString().contains("-"));
        // Opening the detail has already marked the notice read on the server.
        assertTrue(api.isNoticeRead(text, email));

        // Calling tapLater here lets 600 ms pass, so the back tap is not swallowed after the row
        // tap.
        tapLater();
        detail.findViewById(R.id.notification_detail_header).findViewById(R.id.header_back_button).performClick();
        // The list is back once row 1 loses its unread mark, while row 0 stays unread.
        assertTrue("list again", AppHosts.await(() -> shown() instanceof NotificationListFragment
                && rows().getAdapter() != null && !unread(1), 10000));
        assertTrue(unread(0));
        assertEquals(1, SignedInLaunch.prefs().getInt("UNREAD_MESSAGE", -1));

        // A page notice: the page opens outside with a session id of feature/session.
        rows().performItemClick(null, 0, rows().getAdapter().getItemId(0));
        Intent[] view = new Intent[1];
        assertTrue("page", AppHosts.await(() -> {
            // Every started activity is drained, and only the last ACTION_VIEW intent is kept.
            // Other intents are skipped.
            for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) view[0] = i;
            }
            return view[0] != null;
        }, 10000));
        Uri opened = view[0].getData();
        // With its query removed, the opened URL must equal the purchase-history address given to
        // addNoticeFor.
        assertEquals(api.baseUrl() + "web/purchasehistory", opened.buildUpon().clearQuery().build().toString());
        assertNotNull(opened.getQueryParameter("session_id"));
        // The URL, session id included, is fetched from the API server and must answer 200.
        HttpURLConnection c = (HttpURLConnection) new URL(opened.toString()).openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();

        tapLater();
        home.findViewById(R.id.notification_list_readed).performClick();
        // After "all read", the server has the page notice read, row 0 shows no unread mark and
        // the badge is GONE.
        assertTrue("all read", AppHosts.await(() -> api.isNoticeRead(page, email) && !unread(0)
                && badge.getVisibility() == View.GONE, 10000));
        assertEquals(0, SignedInLaunch.prefs().getInt("UNREAD_MESSAGE", -1));
    }

    /** A user's next tap comes a moment later: the app's buttons ignore taps for 500 ms after one. */
    @After
    public void tapLater() {
        // As the @After method this settles AppHosts after the test. Called inside the test, it
        // also settles before it idles the main looper.
        AppHosts.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private Fragment shown() {
        Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.menu_container);
        // The fragment counts as shown only once its view exists. Awaits on shown() therefore wait
        // for a laid-out screen, not just a fragment added to the container.
        return f != null && f.getView() != null ? f : null;
    }

    private ListView rows() {
        return home.findViewById(R.id.notification_list_list_view);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row on each call, so checks read the
        // adapter's current data, not recycled views.
        return rows().getAdapter().getView(position, null, rows());
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.notification_list_row_title)).getText().toString();
    }

    private boolean unread(int position) {
        // A row counts as unread when its notification_list_row_readed view is VISIBLE.
        return row(position).findViewById(R.id.notification_list_row_readed).getVisibility() == View.VISIBLE;
    }
}
