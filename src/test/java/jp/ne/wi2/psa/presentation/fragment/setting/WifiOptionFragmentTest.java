/*
 * Checks the Wi-Fi option screen's two switches for a newly signed-in account, driving the real
 * Home activity and fragments through MenuFlow. The first test turns automatic connection on,
 * which opens the agreement screen, accepts it and confirms the dialog, then turns the switch off
 * directly. The second test enables Passpoint and an OpenRoaming role, then for each switch opens
 * its agreement and backs out. After each step the tests check which fragment is shown and the
 * values saved in the default shared preferences.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.fragment.home.AddAreaAgreementFragment;

/**
 * The Wi-Fi area option (menu row "Wi-Fi settings"): automatic connection to the area spots is
 * turned on only through its agreement screen, and off at once.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiOptionFragmentTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    @Test
    public void autoConnectOnGoesThroughAgreementOffAtOnce() {
        // Clears the MyStatus singleton so this test builds a fresh one rather than reusing state
        // from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(MyStatus.class, "instance", null);
        // Sets the static click flag on so the state an earlier test left it in does not decide
        // whether the clicks below are handled.
        ReflectionHelpers.setStaticField(CustomOnClickListener.class, "enabled", true);
        // nanoTime makes the address unique, so addAccount never meets an account an earlier run
        // created on the same API server.
        String email = "wifiopt-" + System.nanoTime() + "@example.com";
        AppHosts.api().addAccount(email, "secret12", "4", 0, 1);
        MenuFlow.signIn(email, "secret12");
        HomeActivity home = MenuFlow.openMenu();

        MenuFlow.click(MenuListFragment.fragment.getView().findViewById(R.id.menu_wifi_setting));
        WifiOptionFragment option = (WifiOptionFragment) MenuFlow.shown(home);
        assertNotNull(option);
        Switch auto = option.getView().findViewById(R.id.wifi_option_auto_connect_switch);
        // A new account starts with automatic connection off, so the click below is a request to
        // turn it on.
        assertFalse(auto.isChecked());

        // On: the agreement screen first, the setting still off until agreed.
        auto.performClick();
        // The boolean result is ignored here; the assertion on the next line is what fails if the
        // agreement screen never appears within 3000 ms.
        AppHosts.await(() -> MenuFlow.shown(home) instanceof AddAreaAgreementFragment, 3000);
        assertTrue(MenuFlow.shown(home) instanceof AddAreaAgreementFragment);
        // With false as the default, a missing key also reads as off, so this passes only if
        // nothing was saved as true before agreeing.
        assertFalse(MenuFlow.prefs().getBoolean("SETTING_FREE_WIFI", false));

        MenuFlow.click(MenuFlow.shown(home).getView().findViewById(R.id.confirm_free_wifi_agree));
        // The dialog is found by its message text, with up to 10000 ms allowed because agreeing
        // subscribes the profile before the dialog appears.
        AlertDialog welcome = MenuFlow.awaitDialog(ResourceUtil.getString(R.string.agree_terms_of_free_wifi), 10000);
        assertNotNull("profile subscribed", welcome);
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // isResumed requires the option screen to be active again after the agreement screen is
        // popped, not merely present in the fragment manager.
        assertTrue("back on the option", AppHosts.await(() -> MenuFlow.shown(home) instanceof WifiOptionFragment
                && MenuFlow.shown(home).isResumed(), 3000));
        assertTrue(MenuFlow.prefs().getBoolean("SETTING_FREE_WIFI", false));
        // The switch is looked up again because the option screen's view may have been rebuilt
        // when it came back, which would make the earlier reference stale.
        Switch shown = MenuFlow.shown(home).getView().findViewById(R.id.wifi_option_auto_connect_switch);
        assertTrue(shown.isChecked());

        // Off: saved at once, no screen in between.
        shown.performClick();
        // A condition that never holds, so the full 100 ms is spent letting the off click's work
        // finish before the checks.
        AppHosts.await(() -> false, 100);
        assertTrue(MenuFlow.shown(home) instanceof WifiOptionFragment);
        // The default here is true, so a missing key would fail; the setting must have been
        // written as false, not just left unset.
        assertFalse(MenuFlow.prefs().getBoolean("SETTING_FREE_WIFI", true));
    }

    /**
     * Backing out of either agreement (auto connect, OpenRoaming on a Passpoint phone) lands on the
     * option screen once, its switch off and the setting unchanged.
     */
    @Test
    public void backingOutOfEitherAgreementLeavesItsSwitchOff() {
        ReflectionHelpers.setStaticField(MyStatus.class, "instance", null);
        ReflectionHelpers.setStaticField(CustomOnClickListener.class, "enabled", true);
        String email = "wifioptback-" + System.nanoTime() + "@example.com";
        AppHosts.api().addAccount(email, "secret12", "4", 0, 1);
        MenuFlow.signIn(email, "secret12");
        // Reports Passpoint support so the OpenRoaming switch is offered; this must happen before
        // the menu opens, while the screen is being built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.wifi.passpoint", true);
        MenuFlow.prefs().edit().putString("ROLE_OPEN_ROAMING_MST", "2").commit();
        HomeActivity home = MenuFlow.openMenu();
        MenuFlow.click(MenuListFragment.fragment.getView().findViewById(R.id.menu_wifi_setting));

        // Both switches follow the same steps, and the second starts from the option screen where
        // the first iteration left it.
        for (int id : new int[]{R.id.wifi_option_auto_connect_switch, R.id.wifi_option_open_roaming_switch}) {
            MenuFlow.click(MenuFlow.shown(home).getView().findViewById(id));
            // The wait ends as soon as anything other than the option screen is shown, and that
            // fragment is taken to be the agreement screen.
            assertTrue(AppHosts.await(() -> !(MenuFlow.shown(home) instanceof WifiOptionFragment), 3000));
            Fragment agreement = MenuFlow.shown(home);
            MenuFlow.click(agreement.getView().findViewById(R.id.header_back_button));
            AppHosts.await(() -> false, 300);
            assertTrue("back on the option", MenuFlow.shown(home) instanceof WifiOptionFragment
                    && MenuFlow.shown(home).isResumed());
            // A count of exactly 1 means backing out popped the agreement screen and did not leave
            // a second option-screen entry on the stack.
            assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
            assertFalse(((Switch) MenuFlow.shown(home).getView().findViewById(id)).isChecked());
        }
        // Both settings are read with a default of false, so an unset key and a saved false both
        // pass.
        assertFalse(MenuFlow.prefs().getBoolean("SETTING_FREE_WIFI", false));
        assertFalse(MenuFlow.prefs().getBoolean("SETTING_OPEN_ROAMING", false));
    }
}
