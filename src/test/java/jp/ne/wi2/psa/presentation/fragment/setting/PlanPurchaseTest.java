package jp.ne.wi2.psa.presentation.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.SignedInLaunch;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.regist.PaidPlanSelectFragment;
import jp.ne.wi2.stub.api.ApiStubServer;
import jp.ne.wi2.stub.billing.PlayBillingStandIn;

/** Plans and purchase from the menu of a free member, with Google Play played by the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlanPurchaseTest {

    private static final String PRODUCT = "psa_standard_monthly";

    private ApiStubServer api;
    private String email;

    @Before
    public void freeMember() {
        api = AppHosts.api();
        AppHosts.validatedNetwork();
        // Reset before adding, so no product or purchase from an earlier test remains.
        PlayBillingStandIn.reset();
        PlayBillingStandIn.addSubscription(PRODUCT, 362);
        // This static flag is set in every test so taps don't depend on what an earlier test left.
        ReflectionHelpers.setStaticField(CustomOnClickListener.class, "enabled", true);
        email = "plan-" + System.nanoTime() + "@example.com";
        // The account starts with status "3"; the tests read it back through api.account.
        api.addAccount(email, "secret123", "3", 0, 0);
    }

    /** Leaves the Play account empty for the tests after these. */
    @After
    public void emptyPlayAccount() {
        AppHosts.settle();
        PlayBillingStandIn.reset();
    }

    /**
     * Plan select -> paid service registration -> Google Play: the purchase screen left without
     * buying keeps the plan unpaid; bought (the test's own call, signed as Play would) the receipt
     * goes to the server and the plan is paid.
     */
    @Test
    public void planPurchaseThroughGooglePlay() throws Exception {
        HomeActivity home = homeMenu();
        click(MenuListFragment.fragment.getView().findViewById(R.id.menu_regist_paid_service));
        PaidPlanSelectFragment plans = (PaidPlanSelectFragment) shown(home);
        WebView page = plans.getView().findViewById(R.id.content_web_view);
        // Follows the page's second link the way a tap would, which leads to paid service
        // registration.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                AppHosts.pageLinks(shadowOf(page).getLastLoadedUrl()).get(1));
        assertTrue(AppHosts.await(() -> shown(home) instanceof RegistPaidServiceFragment, 5000));
        View regist = shown(home).getView();
        TextView wallet = regist.findViewById(R.id.pay_by_google_wallet);
        // The price appears only after the store details load.
        assertTrue("store price", AppHosts.await(() -> wallet.getText().toString().contains("362"), 10000));

        agreeToGooglePlay(wallet);
        PlayBillingStandIn.cancelPurchase();
        // The condition never holds, so this waits 300 ms before checking the account.
        AppHosts.await(() -> false, 300);
        assertEquals("3", api.account(email).get("status"));
        // A cancelled purchase sends nothing: status unchanged, no purchase recorded.
        assertEquals(0, api.account(email).get("purchases"));

        agreeToGooglePlay(wallet);
        assertEquals(home.getString(R.string.dialog_google_purchase_complete_body),
                dialogAfter(() -> PlayBillingStandIn.completePurchase(api::signPurchase)));
        assertEquals("4", api.account(email).get("status"));
        assertEquals("12", api.account(email).get("payment_type"));
    }

    /**
     * Purchase reflection: nothing on the Play account leaves nothing to reflect; a purchase the
     * server did not sign is refused; a signed one makes the plan paid and shows in the history.
     */
    @Test
    public void purchaseReflectedOnlyWhenSigned() {
        HomeActivity home = homeMenu();
        // Opens purchase reflection while the Play account holds nothing.
        View screen = openFromMenu(home, R.id.menu_purchase_reflection);
        TextView button = screen.findViewById(R.id.purchace_reflection);
        assertTrue(AppHosts.await(() -> home.getString(R.string.no_purchase_reflection_button).equals(button.getText().toString()), 5000));
        assertFalse(button.isEnabled());

        // The receipt is given a fixed signature the server did not make.
        PlayBillingStandIn.ownPurchase(PRODUCT, receipt -> "bm90IHNpZ25lZA==");
        // Reopened so the screen reads the Play account as it is now.
        screen = reopen(home, screen, R.id.menu_purchase_reflection);
        TextView forged = screen.findViewById(R.id.purchace_reflection);
        assertTrue(AppHosts.await(forged::isEnabled, 5000));
        assertEquals(home.getString(R.string.purchase_reflection_api_error), dialogAfter(() -> click(forged)));
        assertEquals("3", api.account(email).get("status"));
        // Dismissed so the next dialog check starts from a closed dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Reset also removes the product, so it is added again before the signed purchase.
        PlayBillingStandIn.reset();
        PlayBillingStandIn.addSubscription(PRODUCT, 362);
        PlayBillingStandIn.ownPurchase(PRODUCT, api::signPurchase);
        screen = reopen(home, screen, R.id.menu_purchase_reflection);
        // An effectively final copy for the lambdas below.
        View signed = screen;
        assertTrue(AppHosts.await(() -> signed.findViewById(R.id.purchace_reflection).isEnabled(), 5000));
        click(signed.findViewById(R.id.purchace_reflection));
        assertTrue(AppHosts.await(() -> signed.findViewById(R.id.user_information).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, signed.findViewById(R.id.purchace_reflection).getVisibility());
        assertEquals("4", api.account(email).get("status"));

        View history = reopen(home, signed, R.id.menu_purchase_history);
        WebView page = history.findViewById(R.id.menu_common_webview);
        assertTrue(AppHosts.await(() -> shadowOf(page).getLastLoadedUrl() != null, 5000));
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("purchasehistory"));
    }

    // ---------------------------------------------------------------- steps

    /** A member's later launch to Home (SignedInLaunch), then its Menu tab. */
    private HomeActivity homeMenu() {
        HomeActivity home = SignedInLaunch.home(email, "secret123");
        // The condition never holds, so this waits 300 ms before choosing the tab.
        AppHosts.await(() -> false, 300);
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // The static fragment may still belong to an earlier Home, so it must be resumed and
        // attached to this one.
        assertTrue("menu", AppHosts.await(() -> MenuListFragment.fragment != null
                && MenuListFragment.fragment.isResumed() && MenuListFragment.fragment.getActivity() == home, 5000));
        return home;
    }

    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.menu_container);
    }

    private static View openFromMenu(HomeActivity home, int menuItem) {
        Fragment before = shown(home);
        click(MenuListFragment.fragment.getView().findViewById(menuItem));
        // Waits until the container holds a different fragment with its view made.
        assertTrue(AppHosts.await(() -> shown(home) != before && shown(home).getView() != null, 5000));
        return shown(home).getView();
    }

    /** Back to the menu with the screen's own back button, then the menu item again. */
    private static View reopen(HomeActivity home, View screen, int menuItem) {
        View header = screen.findViewById(R.id.header_back_button);
        click(header);
        // An empty back stack means the menu is showing again.
        assertTrue(AppHosts.await(() -> home.getSupportFragmentManager().getBackStackEntryCount() == 0, 5000));
        return openFromMenu(home, menuItem);
    }

    /** Runs the step and returns the message of the alert dialog it brings up. */
    private static String dialogAfter(Runnable step) {
        // The dialog showing before the step, so a new one can be told apart from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        step.run();
        assertTrue("dialog", AppHosts.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        // String.valueOf turns a null message into "null" rather than throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Google Play button, the plan dialog agreed: the account is checked, Play's purchase screen opens. */
    private static void agreeToGooglePlay(TextView wallet) {
        click(wallet);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // openPurchaseScreen gives the product the purchase screen was opened for.
        assertTrue("purchase screen", AppHosts.await(() -> PRODUCT.equals(PlayBillingStandIn.openPurchaseScreen()), 10000));
    }

    /** A tap, then the half second CustomOnClickListener waits before it takes the next one. */
    private static void click(View view) {
        assertTrue(view.performClick());
        // 600 ms is past the 500 ms during which the next tap would be ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
