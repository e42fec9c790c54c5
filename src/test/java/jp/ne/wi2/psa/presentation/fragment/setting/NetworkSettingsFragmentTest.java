/*
 * Exercises the Wi-Fi optimisation screen opened from the menu. The test first records four
 * FringeSettings values, then sets the switches and moves the seek bar with dispatched touch
 * events. It leaves through the header back button and opens the screen again to see the values
 * read back. A finally block writes the recorded values back whatever the outcome, and open and
 * drag are the helpers that reach the screen and move the bar.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.FringeSettings;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.view.CustomSeekBar;

@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsFragmentTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    /**
     * On the Wi-Fi optimisation screen the signal level dragged on the bar, the 5 GHz switch and the
     * weak-signal switch are kept: the screen opened again shows them, the bar dimmed while the
     * weak-signal check is off.
     */
    @Test
    public void networkSettingsAreSavedAndReadBack() {
        // All four values are read before anything on the screen can change them.
        boolean weak = FringeSettings.checkWeakNetworkConnect();
        boolean fiveG = FringeSettings.isPrioritize5G();
        int level = FringeSettings.getRssiLevel();
        boolean changed5G = FringeSettings.isChangePrioritize5G();
        try {
            String email = "network-" + System.nanoTime() + "@example.com";
            AppHosts.api().addAccount(email, "secret12", "3", 0, 0);
            MenuFlow.signIn(email, "secret12");
            HomeActivity home = MenuFlow.openMenu();

            View screen = open(home);
            Switch weakSwitch = screen.findViewById(R.id.weak_setting_connect_switch);
            Switch fiveGSwitch = screen.findViewById(R.id.fiveg_setting_switch);
            CustomSeekBar bar = screen.findViewById(R.id.disconnect_seekbar);
            // The weak-signal switch goes on first because the bar is enabled only while it is
            // checked, and a disabled bar would not take the drag.
            weakSwitch.setChecked(true);
            assertTrue(bar.isEnabled());
            // A drag to the right end gives progress 5, and the image for step 5 must then show.
            drag(bar, 1.0f);
            assertEquals(5, bar.getProgress());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.seek_image05).getVisibility());
            fiveGSwitch.setChecked(true);
            // Turning weak-signal off after the drag leaves a saved state with level 5 but a
            // disabled bar, which the reopened screen must show.
            weakSwitch.setChecked(false);
            assertFalse("bar follows the weak-signal switch", bar.isEnabled());

            // The back button is looked up inside the header. MenuFlow.click then lets 600 ms pass
            // so the next tap is not ignored.
            MenuFlow.click(screen.findViewById(R.id.network_setting_header).findViewById(R.id.header_back_button));
            AppHosts.await(() -> false, 300);
            // Reopening builds a new view, so the old switch and bar references are stale. That is
            // why bar is looked up again below.
            screen = open(home);
            assertFalse(((Switch) screen.findViewById(R.id.weak_setting_connect_switch)).isChecked());
            assertTrue(((Switch) screen.findViewById(R.id.fiveg_setting_switch)).isChecked());
            bar = screen.findViewById(R.id.disconnect_seekbar);
            assertEquals(5, bar.getProgress());
            assertFalse(bar.isEnabled());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.seek_image05).getVisibility());
            // Besides image05 showing, the image for step 2 must be INVISIBLE.
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.seek_image02).getVisibility());
        } finally {
            // FringeSettings keeps its preferences statically: leave them as found for later tests.
            FringeSettings.setCheckWeakNetworkConnect(weak);
            FringeSettings.setPrioritize5G(fiveG);
            FringeSettings.setRssiLevel(level);
            FringeSettings.setChangePrioritize5G(changed5G);
        }
    }

    /**
     * The helper taps the menu row, waits up to 2 s for a NetworkSettingsFragment with a view in
     * the menu container, and returns that view.
     */
    private static View open(HomeActivity home) {
        MenuFlow.click(MenuListFragment.fragment.getView().findViewById(R.id.menu_network_setting_layout));
        AppHosts.await(() -> MenuFlow.shown(home) instanceof NetworkSettingsFragment
                && MenuFlow.shown(home).getView() != null, 2000);
        return MenuFlow.shown(home).getView();
    }

    /** A finger pressed on the bar's left end and lifted at the fraction of its width. */
    private static void drag(View bar, float fraction) {
        // The drag end is computed from the width, so a bar that is not laid out would put every
        // touch at its left padding.
        assertTrue("bar laid out", bar.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The end is the left padding plus the content width times the fraction. For example,
        // width 300 with padding 10 on each side and fraction 1.0 gives 10 + 280 = 290.
        float end = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        // All three events share down time t. DOWN starts at the left padding, and MOVE and UP
        // reach the end 50 and 100 ms later.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, end, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end, y, 0));
    }
}
