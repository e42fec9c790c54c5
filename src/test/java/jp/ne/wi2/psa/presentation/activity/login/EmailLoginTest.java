/*
 * Drives an email login from Top against the API stub server, with a new account added for each
 * run. The test goes through several steps in order. An empty form is refused on the screen with
 * no request sent. A wrong password is refused by the server. The password is then reset through
 * the stub's web pages. The new password finally opens Home. The request-log size taken before
 * each step limits every log check to requests made after that point.
 */
package jp.ne.wi2.psa.presentation.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {

    /**
     * Runs after every test so that AppHosts.settle takes place before the next test begins.
     */
    @After
    public void settle() {
        AppHosts.settle();
    }

    /**
     * Top's login button: a wrong password is refused; after a password reset through the
     * "forgot" link the new one signs in, and Home opens with the account stored.
     */
    @Test
    public void emailLoginFromTop() throws Exception {
        ApiStubServer api = AppHosts.api();
        // nanoTime makes the address unique, so an account left in the stub by an earlier run
        // cannot clash with this one.
        String email = "login-" + System.nanoTime() + "@example.com";
        // The returned user id and the status "4" are the values that Splash's login is expected
        // to store at the end.
        String userId = api.addAccount(email, "secret12", "4", 1, 1);

        TopActivity top = LoginFlow.firstLaunchToTop();
        LoginFlow.tap(top, R.id.login_button);
        LoginActivity login = LoginFlow.start(top, LoginActivity.class);

        // Empty fields are refused on the screen, a wrong password by the server.
        int logged = api.requestLog().size();
        LoginFlow.tap(login, R.id.email_sign_in_button);
        // The empty-field check shows its dialog right on the tap, so the latest dialog can be
        // read without waiting.
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.invalid_user_password), String.valueOf(shadowOf(empty).getMessage()));
        List<String> log = api.requestLog();
        // Only the part of the log after the mark is searched; no account/login request there
        // shows the refusal happened on the screen.
        assertFalse(log.subList(logged, log.size()).toString().contains("account/login"));
        // Dismissed so that it is not taken for the dialog the server's refusal brings.
        empty.dismiss();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("wrong123");
        LoginFlow.tap(login, R.id.email_sign_in_button);
        // The server's refusal shows the same text as the empty-field check, which is why the
        // earlier dialog is handed to the wait.
        assertEquals(login.getString(R.string.invalid_user_password),
                LoginFlow.awaitDialogMessage(empty, 10000));
        assertEquals("", LoginFlow.prefs().getString("ACCOUNT_USER_ID", ""));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Forgot the password: the link opens the reset pages, the mailed code sets a new one.
        login.findViewById(R.id.forgot).performClick();
        Intent browser = LoginFlow.nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Posts the email to the page the forgot link opened, in place of a browser; the stub then
        // records a mail holding the reset token.
        assertEquals(200, LoginFlow.browserPost(browser.getDataString(), "email", email).getResponseCode());
        // Reads the token parameter from the last mail the stub recorded for this address.
        String code = api.lastMailParam(email, "token");
        String resetPage = login.getString(R.string.api_url) + "web/password_reset/input";
        assertEquals(200, LoginFlow.browserPost(resetPage, "token", code, "password", "renewed34").getResponseCode());

        ((EditText) login.findViewById(R.id.password)).setText("renewed34");
        LoginFlow.tap(login, R.id.email_sign_in_button);
        // Waits up to 10 s for Home to start; a null result fails the next assertion.
        Intent next = LoginFlow.awaitStarted(login, HomeActivity.class, 10000);
        assertNotNull("Home not opened after login", next);
        assertTrue(login.isFinishing());
        assertEquals(userId, LoginFlow.prefs().getString("ACCOUNT_USER_ID", ""));
        assertEquals("4", LoginFlow.prefs().getString("ACCOUNT_STATUS", ""));
    }
}
