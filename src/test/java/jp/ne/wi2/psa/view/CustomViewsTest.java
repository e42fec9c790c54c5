/*
 * Drives three of the app's custom views through Home in Robolectric and checks what the user
 * sees: the home pager turns only from its tabs, the update dialog's buttons reach Home's
 * listeners, and a notice title on the detail screen is wrapped line by line. Tests set up
 * accounts, notices or a latest version through the ApiStubServer from AppHosts.api(), then reach
 * views by id or through the fragment in the menu container, using the helpers at the end to find
 * that fragment, wait for the update dialog and fake a swipe.
 */
package jp.ne.wi2.psa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.fragment.setting.MenuFlow;
import jp.ne.wi2.psa.presentation.fragment.setting.MenuListFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.NotificationDetailFragment;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    /** Home's pager moves only through its tabs: a finger swipe that turns a plain ViewPager's page does nothing. */
    @Test
    public void homePagerRefusesSwipes() {
        AppHosts.api();
        AppHosts.validatedNetwork();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppHosts.await(() -> false, 300);
        NonSwipeableViewPager pager = home.findViewById(R.id.pager);
        // Starting from page 1 gives a leftward swipe a page 2 to move to, so an unchanged index
        // afterwards shows a refusal rather than the pager's last page.
        assertEquals(1, pager.getCurrentItem());

        swipeLeft(pager);
        // A second of idle time lets any page-settling scroll the swipe started finish before the
        // index is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("swipe refused", 1, pager.getCurrentItem());

        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("tab taken", 2, pager.getCurrentItem());
    }

    /**
     * Home's update dialog (CustomAlertDialog.createOkCancelDialog): Cancel, which has no listener,
     * only closes it; OK reaches Home's listener, which opens the store page.
     */
    @Test
    public void alertDialogButtonsReachTheCallersListener() {
        ApiStubServer api = AppHosts.api();
        AppHosts.validatedNetwork();
        // Home raises its update dialog once the server reports this far higher latest version;
        // the finally block puts "1.0.0" back so later tests don't inherit it.
        api.setLatestAppVersion("99.0.0", false);
        try {
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = controller.get();
            AlertDialog update = awaitUpdateDialog(home);
            assertNotNull("update dialog", update);
            // Drops whatever setup started, so the null check below sees only what Cancel starts.
            shadowOf(home).clearNextStartedActivities();
            update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHosts.await(() -> false, 200);
            assertFalse(update.isShowing());
            assertNull("cancel starts nothing", shadowOf(home).getNextStartedActivity());

            // Pausing and resuming makes Home ask again; the lookup keeps to dialogs still showing
            // because the cancelled one may still be listed with the same message.
            controller.pause().resume();
            AlertDialog again = awaitUpdateDialog(home);
            assertNotNull("asked again on return", again);
            again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHosts.await(() -> false, 200);
            assertFalse(again.isShowing());
            Intent store = shadowOf(home).getNextStartedActivity();
            assertNotNull("OK reached the listener", store);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        } finally {
            api.setLatestAppVersion("1.0.0", false);
        }
    }

    /**
     * A notice's title on its detail screen (CustomWrapTextView) is broken by CustomTextInputFilter
     * where a line runs out of room: no line is wider than the view, and no character is lost.
     */
    @Test
    public void wrapTextBreaksWhereALineIsFull() {
        ApiStubServer api = AppHosts.api();
        // nanoTime keeps the address unique, so this account doesn't clash with one another test
        // added to the same server.
        String email = "wrap-" + System.nanoTime() + "@example.com";
        api.addAccount(email, "secret12", "3", 0, 0);
        // Long enough to need several lines whatever the text measure (Robolectric's default one is coarse).
        StringBuilder title_ = new StringBuilder("【重要】新宿駅周辺のWi-Fiスポットのメンテナンスのお知らせ");
        // The loop stops at the first length of 700 or more, so the title ends between 700
        // characters and 699 plus one appended chunk.
        while (title_.length() < 700) {
            title_.append(" Maintenance of the Shinjuku station area spots, Sunday 2:00-5:00. 接続が切れることがあります。");
        }
        String title = title_.toString();
        api.addNoticeFor(email, title, "Body", "1", "");
        MenuFlow.signIn(email, "secret12");
        HomeActivity home = MenuFlow.openMenu();

        MenuListFragment.fragment.getView().findViewById(R.id.menu_notification_list).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ListView list = home.findViewById(R.id.notification_list_list_view);
        assertTrue("notices listed", AppHosts.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        int row = -1;
        // Builds each row's view afresh and keeps the index of the last row whose title is ours;
        // -1 remains when none matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (title.equals(((android.widget.TextView) v.findViewById(R.id.notification_list_row_title)).getText().toString())) {
                row = i;
            }
        }
        assertTrue("our notice listed", row >= 0);
        shadowOf(list).performItemClick(row);
        // A non-zero width is awaited because the lines are checked against the view's width,
        // which is zero before layout.
        assertTrue("detail shown", AppHosts.await(() -> shown(home) instanceof NotificationDetailFragment
                && shown(home).getView() != null && shown(home).getView().getWidth() > 0, 10000));
        CustomWrapTextView view = shown(home).getView().findViewById(R.id.notification_detail_title_label);
        AppHosts.await(() -> view.getText().length() > 0, 2000);

        String shownText = view.getText().toString();
        assertTrue("broken into lines: " + shownText, shownText.contains("\n"));
        // Breaks must be added, never put in place of a character: removing every "\n" has to give
        // back the title exactly.
        assertEquals(title, shownText.replace("\n", ""));
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        String[] lines = shownText.split("\n");
        for (int i = 0; i < lines.length; i++) {
            assertTrue("line fits: " + lines[i], Layout.getDesiredWidth(lines[i], view.getPaint()) <= width);
            if (i + 1 < lines.length) {
                // A line counts as full when adding the next line's first character would
                // overflow: with 100 px of room, a 95 px line followed by an 8 px character passes
                // (103), but a 4 px one (99) fails because the break came early.
                assertTrue("line is full: " + lines[i],
                        Layout.getDesiredWidth(lines[i] + lines[i + 1].charAt(0), view.getPaint()) > width);
            }
        }
    }

    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.menu_container);
    }

    private static AlertDialog awaitUpdateDialog(HomeActivity home) {
        String message = home.getString(R.string.update_version_message);
        // One-element array because a lambda can only read final locals; it stays null when no
        // matching dialog shows within 10 seconds.
        AlertDialog[] found = new AlertDialog[1];
        AppHosts.await(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                // String.valueOf turns a missing message into "null" instead of throwing, so such
                // a dialog simply doesn't match.
                if (d instanceof CustomAlertDialog && d.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    /** A quick finger drag from right to left across most of the view. */
    private static void swipeLeft(View v) {
        // All events share down time t; the drag starts at 90% of the width, moves 8% of it every
        // 10 ms and lifts at 10%. With a 1000 px view: down at 900, moves to 820, 740 … 100, up at
        // 100 after 120 ms.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        float x = v.getWidth() * 0.9f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * v.getWidth() * 0.08f, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - v.getWidth() * 0.8f, y, 0));
    }
}
