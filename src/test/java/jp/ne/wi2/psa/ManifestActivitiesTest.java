/*
 * Opens every activity the app's manifest declares under Robolectric and checks that each one
 * reaches a usable first screen. KEY_VIEWS maps a fully qualified class name to the view ids that
 * screen must show, or to the shared FINISHES array for screens expected to close themselves. The
 * test reads the activity list from PackageManager and builds each activity with setup(). It waits
 * briefly, then checks either that the activity is finishing or that every listed view is found
 * and the content frame holds a layout. AppHosts prepares the API host and a validated network
 * first, and settles after each run.
 */
package jp.ne.wi2.psa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.wi2.psa.presentation.activity.CaptivePortalActivity;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.psa.presentation.activity.home.TutorialDialog;
import jp.ne.wi2.psa.presentation.activity.login.GakuninLoginActivity;
import jp.ne.wi2.psa.presentation.activity.login.LoginActivity;
import jp.ne.wi2.psa.presentation.activity.login.PartnerLoginActivity;
import jp.ne.wi2.psa.presentation.activity.login.SnsLoginActivity;
import jp.ne.wi2.psa.presentation.activity.regist.RegistActivity;
import jp.ne.wi2.psa.presentation.activity.regist.SelectPlanActivity;
import jp.ne.wi2.psa.presentation.activity.regist.SelectRegisterTypeActivity;
import jp.ne.wi2.psa.presentation.activity.regist.TermsOfServiceActivity;
import jp.ne.wi2.psa.presentation.activity.regist.TermsOfServiceDialogActivity;
import jp.ne.wi2.psa.presentation.activity.regist.UserProfileSettingActivity;

/**
 * Needs the Robolectric runner so the app's manifest, resources and PackageManager exist in the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

    /** Views each screen's code looks up; screens without a layout of their own finish at once. */
    private static final Map<String, int[]> KEY_VIEWS = new HashMap<>();
    /**
     * Sentinel matched by identity (ids == FINISHES), not by length, so the new int[0] given to
     * library screens is not mistaken for "must finish"; a finishing screen given its own empty
     * array would pass with no check at all.
     */
    private static final int[] FINISHES = new int[0];

    static {
        // Listing only the framework content frame means the screen needs no views of its own, but
        // the child check after the view loop still requires some layout inside it.
        KEY_VIEWS.put(SplashActivity.class.getName(), new int[]{android.R.id.content});
        KEY_VIEWS.put(HomeActivity.class.getName(), new int[]{R.id.drawer_layout, R.id.tab_layout, R.id.pager,
                R.id.icon_badge, R.id.menu_container, R.id.menu_list_header, R.id.menu_disaster_option, R.id.version});
        KEY_VIEWS.put(TopActivity.class.getName(), new int[]{R.id.activity_main, R.id.view_pager, R.id.top_tutorial,
                R.id.login_button, R.id.sign_up_button});
        KEY_VIEWS.put(TutorialDialog.class.getName(), new int[]{android.R.id.content});
        KEY_VIEWS.put(LoginActivity.class.getName(), new int[]{R.id.login_activity, R.id.header_back_button, R.id.email,
                R.id.password, R.id.email_sign_in_button, R.id.forgot, R.id.login_from_auid, R.id.login_from_apple,
                R.id.login_sns, R.id.login_partner});
        KEY_VIEWS.put(SnsLoginActivity.class.getName(), new int[]{R.id.header_back_button, R.id.login_from_line,
                R.id.login_from_facebook, R.id.login_from_google_plus, R.id.login_from_twitter, R.id.login_from_yahoo,
                R.id.facebook_button});
        KEY_VIEWS.put(GakuninLoginActivity.class.getName(), new int[]{R.id.header_back_button, R.id.login_from_gakunin_osaka});
        KEY_VIEWS.put(PartnerLoginActivity.class.getName(), new int[]{R.id.partner_login_header, R.id.header_title,
                R.id.header_back_button, R.id.login_from_econnect});
        KEY_VIEWS.put(RegistActivity.class.getName(), new int[]{R.id.regist_message, R.id.regist_credit_card_button,
                R.id.regist_google_play_button});
        KEY_VIEWS.put(SelectPlanActivity.class.getName(), new int[]{R.id.header_back_button, R.id.content_web_view});
        KEY_VIEWS.put(SelectRegisterTypeActivity.class.getName(), new int[]{R.id.select_register_type,
                R.id.header_back_button, R.id.editText, R.id.send_button, R.id.line_button, R.id.facebook_button,
                R.id.facebook_dummy_button, R.id.google_button, R.id.twitter_button, R.id.yahoo_button});
        KEY_VIEWS.put(TermsOfServiceActivity.class.getName(), new int[]{R.id.content_web_view, R.id.terms_gigazo_layout,
                R.id.terms_econnect_layout, R.id.terms_lan_contract_layout, R.id.terms_freeWiFi_layout,
                R.id.terms_privacy_policy_layout, R.id.terms_open_roaming_layout, R.id.button_agreement,
                R.id.button_not_agreement});
        KEY_VIEWS.put(TermsOfServiceDialogActivity.class.getName(), new int[]{R.id.terms_of_service_dialog_layout,
                R.id.button_agreement, R.id.button_not_agreement});
        KEY_VIEWS.put(UserProfileSettingActivity.class.getName(), new int[]{R.id.user_profile_setting,
                R.id.email_value_label, R.id.password_text, R.id.password_warning_msg_id, R.id.password_form_confirm_text,
                R.id.input_gender_layout, R.id.gender_text, R.id.input_birthday_layout, R.id.birthday_form,
                R.id.regist_button});
        // Hands the system's captive portal sign-in on to the system login screen.
        KEY_VIEWS.put(CaptivePortalActivity.class.getName(), FINISHES);
        // The VPN SDK's helper screen and the LINE login stand-in answer and close.
        KEY_VIEWS.put("jp.co.galsalia.nv_vpn_sdk.VPNService$DummyActivity", FINISHES);
        KEY_VIEWS.put("com.linecorp.linesdk.auth.LineAuthenticationActivity", FINISHES);
    }

    @After
    public void settle() {
        AppHosts.settle();
    }

    /** Every activity the manifest declares opens to its first screen with the views its code reads. */
    @Test
    public void everyManifestActivityOpensWithItsKeyViews() throws Exception {
        AppHosts.api();
        AppHosts.validatedNetwork();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // With the 17 entries below, fewer declared activities than entries means some listed
        // screen left the manifest; a renamed entry alongside a new activity would still pass this
        // count.
        assertTrue(activities.length >= KEY_VIEWS.size());
        for (ActivityInfo info : activities) {
            // ActivityInfo.name is the fully qualified class name, the same form as the keys built
            // from getName().
            int[] ids = KEY_VIEWS.get(info.name);
            if (ids == null) {
                // Library screens (sign-in SDKs) bring their own layouts: they need only open.
                assertFalse("no key views listed for the app's " + info.name, info.name.startsWith("jp.ne.wi2.psa."));
                ids = new int[0];
            }
            Intent intent = new Intent();
            // CaptivePortalActivity is given the captive portal sign-in action the system would
            // send; every other screen gets a bare intent with no action or extras.
            if (info.name.equals(CaptivePortalActivity.class.getName())) {
                intent.setAction(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN);
            }
            // Class.forName loads the manifest's class by name, and asSubclass throws
            // ClassCastException if that class is not an Activity; setup() runs create, start and
            // resume before returning.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // The condition never holds, so this only spends the 200 ms timeout, giving posted
            // work such as finish() calls time to run before the checks.
            AppHosts.await(() -> false, 200);
            if (ids == FINISHES) {
                assertTrue(info.name + " closes", activity.isFinishing());
                continue;
            }
            for (int id : ids) {
                // getResourceEntryName turns the numeric id into its resource name so a failure
                // names the missing view.
                assertNotNull(info.name + " shows " + activity.getResources().getResourceEntryName(id),
                        activity.findViewById(id));
            }
            // Library screens have no ids listed and are checked only for opening; app screens
            // must also have inflated something into the content frame.
            if (ids.length > 0) {
                ViewGroup content = activity.findViewById(android.R.id.content);
                assertTrue(info.name + " has a screen", content.getChildCount() > 0);
            }
        }
    }
}
