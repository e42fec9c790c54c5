/*
 * Checks which menu rows are visible for two accounts that addAccount creates with different
 * arguments. Each account is signed in in turn through MenuFlow, and the test reads the view of
 * MenuListFragment.fragment. Visibility is compared per resource id by two helpers that name a
 * failing row by its resource entry name.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuListFragmentTest {

    /**
     * Runs after every test, pass or fail.
     */
    @After
    public void settle() {
        AppHosts.settle();
    }

    /**
     * The rows a paid Wi2 member sees (stop paid service, history, MAC management, Wi-Fi
     * optimisation) against those of an eConnect member (withdrawal, partner terms, no paid rows),
     * each read from the account the stand-in answers.
     */
    @Test
    public void menuRowsFollowTheAccountKind() {
        // The nanoTime suffix keeps each run's addresses apart on the shared API server.
        String paid = "menu-paid-" + System.nanoTime() + "@example.com";
        AppHosts.api().addAccount(paid, "secret12", "4", 0, 1);
        MenuFlow.signIn(paid, "secret12");
        HomeActivity home = MenuFlow.openMenu();
        View menu = MenuListFragment.fragment.getView();
        assertShown(menu, R.id.menu_unregist_service, R.id.menu_purchase_history, R.id.menu_purchase_reflection,
                R.id.menu_network_setting_layout, R.id.menu_mac_address_management, R.id.menu_app_tutorial,
                R.id.menu_terms_of_service, R.id.menu_open_roaming_terms);
        assertHidden(menu, R.id.menu_regist_paid_service, R.id.menu_cancel_regist_info_layout,
                R.id.menu_terms_of_service_econnect, R.id.menu_for_business_associated_customer);
        // The stop row's title must use the stop_paid_service string for this account.
        assertEquals(home.getString(R.string.stop_paid_service),
                ((TextView) menu.findViewById(R.id.menu_unregist_service_title)).getText().toString());
        // A card payment is stopped on the credit card screen.
        MenuFlow.click(menu.findViewById(R.id.menu_unregist_service));
        // The check compares the exact class, so a subclass of the credit card fragment would fail
        // it.
        assertEquals(UnregistCreditCardPaidServiceFragment.class, MenuFlow.shown(home).getClass());
        // The first Home is finished before the second sign-in. openMenu waits until
        // MenuListFragment.fragment belongs to the new activity, so the static field cannot point
        // at this one.
        home.finish();

        String econnect = "menu-econnect-" + System.nanoTime() + "@example.com";
        AppHosts.api().addAccount(econnect, "secret12", "3", 8, 11);
        MenuFlow.signIn(econnect, "secret12");
        MenuFlow.openMenu();
        // The view is read again because the static field now holds the fragment of the second
        // Home.
        menu = MenuListFragment.fragment.getView();
        assertShown(menu, R.id.menu_cancel_regist_info_layout, R.id.menu_terms_of_service_econnect,
                R.id.menu_open_roaming_terms,
                // hidden for eConnect, shown again by the account's MAC address allowance
                R.id.menu_mac_address_management);
        assertHidden(menu, R.id.menu_paid_service, R.id.menu_regist_paid_service, R.id.menu_unregist_service,
                R.id.menu_purchase_history, R.id.menu_purchase_reflection, R.id.menu_network_setting_layout,
                R.id.menu_app_tutorial, R.id.menu_terms_of_service, R.id.menu_for_business_associated_customer);
    }

    /**
     * Every id passed must be exactly VISIBLE. The failure message names the row's entry name,
     * such as "menu_terms_of_service shown".
     */
    private static void assertShown(View menu, int... ids) {
        for (int id : ids) {
            assertEquals(menu.getResources().getResourceEntryName(id) + " shown",
                    View.VISIBLE, menu.findViewById(id).getVisibility());
        }
    }

    /**
     * Each row must be GONE. A row that is only INVISIBLE still fails.
     */
    private static void assertHidden(View menu, int... ids) {
        for (int id : ids) {
            assertEquals(menu.getResources().getResourceEntryName(id) + " hidden",
                    View.GONE, menu.findViewById(id).getVisibility());
        }
    }
}
