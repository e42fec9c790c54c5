package jp.ne.wi2.psa.presentation.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import butterknife.internal.DebouncingOnClickListener;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.fragment.setting.MenuListFragment;

/**
 * The tutorial dialogs HomeActivity shows one after another when it starts, and the rule each
 * carries: the background location tutorial while that permission is missing, the battery
 * tutorial once from Home but on every tap of the menu's battery row.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTutorialDialogsTest {

    /**
     * Shared by every test method; the permission grants below are made on this application's
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void settle() {
        AppHosts.settle();
    }

    /** A new process: the shared dialog instances, MyStatus and the one-tap-at-a-time guards start over. */
    @Before
    public void newProcess() {
        // Static fields outlive a single test, so a dialog instance kept from an earlier test
        // would otherwise be reused here.
        for (Class<?> c : new Class<?>[]{TutorialLocationDialog.class, TutorialBackgroundLocationDialog.class,
                TutorialVpnDialog.class, TutorialWiFiDialog.class, TutorialWiFi11Dialog.class,
                TutorialLocationWarningDialog.class, TutorialBatterySettingDialog.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(MyStatus.class, "instance", null);
        // Both tap guards are static; if a previous test left one false, the first tap in this
        // test would be dropped.
        ReflectionHelpers.setStaticField(CustomOnClickListener.class, "enabled", true);
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        AppHosts.api();
        // Only the location permissions are left missing, so they alone decide which tutorial
        // comes first.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The Wi-Fi tutorial was seen on an earlier start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(TutorialWiFi11Dialog.TAG, true).commit();
    }

    @Test
    public void backgroundLocationWhileMissingThenBatteryOnceFromHomeButAlwaysFromMenu() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FragmentManager fm = home.getSupportFragmentManager();
        // The condition never holds, so this only lets queued start-up work run for up to 200 ms.
        AppHosts.await(() -> false, 200);
        assertNotNull("background location tutorial", fm.findFragmentByTag(TutorialBackgroundLocationDialog.TAG));
        assertNull(fm.findFragmentByTag(TutorialBatterySettingDialog.TAG));

        // Closing it goes on to the location warning, and closing that to the battery tutorial.
        close(fm, TutorialBackgroundLocationDialog.TAG, R.id.close_button);
        // The warning dialog's button id is colose_button, not close_button.
        close(fm, TutorialLocationWarningDialog.TAG, R.id.colose_button);
        assertNotNull("battery tutorial", fm.findFragmentByTag(TutorialBatterySettingDialog.TAG));
        assertTrue(TutorialBatterySettingDialog.getBatterySettingDialogHidden());
        close(fm, TutorialBatterySettingDialog.TAG, R.id.close_button);

        // Location allowed: the next start shows neither; the battery tutorial was shown once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // A second HomeActivity in the same process: the seen-once state from the first start must
        // carry over.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FragmentManager fm2 = again.getSupportFragmentManager();
        AppHosts.await(() -> false, 200);
        assertNull(fm2.findFragmentByTag(TutorialBackgroundLocationDialog.TAG));
        assertNull(fm2.findFragmentByTag(TutorialBatterySettingDialog.TAG));

        // The menu's battery row shows it whenever the app is not exempt yet.
        ((TabLayout) again.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // MenuListFragment.fragment is static and may still point at the fragment from the first
        // HomeActivity, hence the activity check.
        assertTrue("menu", AppHosts.await(() -> MenuListFragment.fragment != null
                && MenuListFragment.fragment.isResumed() && MenuListFragment.fragment.getActivity() == again, 5000));
        MenuListFragment.fragment.getView().findViewById(R.id.menu_battery_setting_layout).performClick();
        // The menu's rows take one tap per 500 ms; the clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotNull("battery tutorial from the menu", fm2.findFragmentByTag(TutorialBatterySettingDialog.TAG));
    }

    /** Taps the dialog's button and lets the main looper run; the dialog is gone afterwards. */
    private static void close(FragmentManager fm, String tag, int buttonId) {
        // Fails with the tag as its message if no such dialog is showing.
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        dialog.getDialog().findViewById(buttonId).performClick();
        AppHosts.await(() -> false, 100);
        // The same instance must be detached; a lookup by tag alone could find a newer dialog with
        // that tag.
        assertFalse(tag + " closed", dialog.isAdded());
    }
}
