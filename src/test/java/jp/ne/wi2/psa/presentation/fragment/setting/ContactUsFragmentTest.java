/*
 * Drives the contact form from the Menu tab of a signed-in Home. MenuFlow adds and signs in a new
 * account and opens the menu, and the contact row's tap puts ContactUsFragment in the menu
 * container. The test then edits the form's fields and taps send three times. The first two taps
 * must each end in an error dialog, closed through refused, and only the third, valid send may be
 * counted by the API server.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class ContactUsFragmentTest {

    /**
     * JUnit runs this after every test, even a failed one, so AppHosts.settle is always reached.
     */
    @After
    public void settle() {
        AppHosts.settle();
    }

    /**
     * The contact row opens the form with the account's mail address and user ID from the API; an
     * empty inquiry and a mismatched confirmation are refused without sending; the filled form
     * reaches account/contact and its thank-you dialog returns to the menu.
     */
    @Test
    public void contactFormIsCheckedThenSent() {
        ApiStubServer api = AppHosts.api();
        // nanoTime makes the address unique per run, so addAccount never meets an address an
        // earlier test already used.
        String email = "contact-" + System.nanoTime() + "@example.com";
        // addAccount returns the user ID, and the form must show that same ID.
        String userId = api.addAccount(email, "secret12", "3", 0, 0);
        MenuFlow.signIn(email, "secret12");
        HomeActivity home = MenuFlow.openMenu();

        MenuFlow.click(MenuListFragment.fragment.getView().findViewById(R.id.menu_contact_us));
        ContactUsFragment form = (ContactUsFragment) MenuFlow.shown(home);
        EditText mail = form.getView().findViewById(R.id.contact_us_mail_text);
        EditText id = form.getView().findViewById(R.id.user_id_text);
        // The form's fields are filled only after an API answer, so the test polls for up to 10 s
        // instead of reading the field at once.
        assertTrue("account fields filled", AppHosts.await(() -> email.equals(mail.getText().toString()), 10000));
        assertEquals(userId, id.getText().toString());

        ((Spinner) form.getView().findViewById(R.id.contact_item_text)).setSelection(1);
        EditText confirm = form.getView().findViewById(R.id.contact_us_confirm_mail_text);
        confirm.setText(email);
        MenuFlow.click(form.getView().findViewById(R.id.contact_send_button));
        // The dialog must carry the empty-content message, not the mail one.
        refused(home, R.string.contact_us_content_error);

        ((EditText) form.getView().findViewById(R.id.contact_us_text)).setText("No connection at the station.");
        // The content is now filled, so the only fault left is the confirmation that differs from
        // the mail field.
        confirm.setText("other@example.com");
        MenuFlow.click(form.getView().findViewById(R.id.contact_send_button));
        refused(home, R.string.contact_us_mail_error);
        // A zero count shows that neither refused send reached account/contact.
        assertEquals("nothing sent yet", 0, api.account(email).get("contacts"));

        confirm.setText(email);
        MenuFlow.click(form.getView().findViewById(R.id.contact_send_button));
        android.app.AlertDialog sent = MenuFlow.awaitDialog(home.getString(R.string.contact_us_send_daialog), 10000);
        assertNotNull("sent", sent);
        assertEquals(1, api.account(email).get("contacts"));
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition never holds, so the call runs to its 300 ms time-out and lets the dialog
        // close and the form leave.
        AppHosts.await(() -> false, 300);
        // An instanceof check also passes when the container is empty and shown returns null.
        assertFalse("back on the menu", MenuFlow.shown(home) instanceof ContactUsFragment);
    }

    /**
     * This fails the test if no showing dialog has the message within 2 s. Tapping the positive
     * button closes the dialog, so a later awaitDialog for the same message cannot match this one
     * again.
     */
    private static void refused(HomeActivity home, int message) {
        android.app.AlertDialog dialog = MenuFlow.awaitDialog(home.getString(message), 2000);
        assertNotNull("refused: " + home.getString(message), dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
