package jp.ne.wi2.psa.presentation.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.LineAuthenticationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    /**
     * Login screen's SNS button, then LINE: a cancelled and a failed LINE login each tell the user;
     * a LINE login whose token belongs to an account signs in and opens Home.
     */
    @Test
    public void lineLoginFromLoginScreen() {
        ApiStubServer api = AppHosts.api();
        String email = "line-" + System.nanoTime() + "@example.com";
        String token = "line-token-" + System.nanoTime();
        String userId = api.addAccount(email, "secret12", "3", 1, 0);
        api.linkIdentity(email, "line", token);

        SnsLoginActivity sns = snsLoginScreen();

        // No answer from LINE: the user left the LINE login.
        assertTrue(lineLogin(sns).contains(sns.getString(R.string.cancel_line_login)));
        LineAuthenticationActivity.answerError(LineApiResponseCode.SERVER_ERROR, "down");
        assertTrue(lineLogin(sns).contains(sns.getString(R.string.error_line_server)));

        LineAuthenticationActivity.answerSignIn(token);
        lineLogin(sns);
        Intent next = LoginFlow.awaitStarted(sns, HomeActivity.class, 10000);
        assertNotNull("Home not opened after the LINE login", next);
        assertEquals(userId, LoginFlow.prefs().getString("ACCOUNT_USER_ID", ""));
        assertEquals("3", LoginFlow.prefs().getString("ACCOUNT_STATUS", ""));
    }

    /**
     * Yahoo through the stand-in's sign-in page: a wrong password comes back as the page's error,
     * which the app reads without any login; so is a token issued for another request; a Yahoo ID
     * linked to no account gets the app's error; a linked one signs in and opens Home.
     */
    @Test
    public void yahooLoginThroughItsSignInPage() throws Exception {
        ApiStubServer api = AppHosts.api();
        String email = "yahoo-" + System.nanoTime() + "@example.com";
        String yahooId = "yid" + System.nanoTime();
        String stranger = "stranger" + System.nanoTime();
        String userId = api.addAccount(email, "secret12", "3", 1, 0);
        api.addYahooUser(yahooId, "yahoo-pass");
        api.addYahooUser(stranger, "yahoo-pass");
        api.linkIdentity(email, "yahoo", yahooId);

        SnsLoginActivity sns = snsLoginScreen();

        int logins = loginRequests(api);
        SnsLoginActivity refused = yahooLogin(sns, yahooId, "wrong-pass", null);
        AppHosts.await(() -> false, 300);
        assertEquals(logins, loginRequests(api));
        assertNull(LoginFlow.awaitStarted(refused, HomeActivity.class, 0));

        // A token issued for another request (its nonce is not the stored one) signs nobody in.
        SnsLoginActivity replayed = yahooLogin(sns, yahooId, "yahoo-pass", "another-request");
        AppHosts.await(() -> false, 300);
        assertEquals(logins, loginRequests(api));
        assertNull(LoginFlow.awaitStarted(replayed, HomeActivity.class, 0));

        int shown = ShadowDialog.getShownDialogs().size();
        String error = yahooLogin(sns, stranger, "yahoo-pass", null).getString(R.string.error_server2);
        assertTrue("the app's error", AppHosts.await(() -> ShadowDialog.getShownDialogs().stream().skip(shown).anyMatch(d ->
                d instanceof AlertDialog && error.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))), 10000));

        SnsLoginActivity linked = yahooLogin(sns, yahooId, "yahoo-pass", null);
        assertNotNull("Home not opened after the Yahoo login", LoginFlow.awaitStarted(linked, HomeActivity.class, 10000));
        assertEquals(userId, LoginFlow.prefs().getString("ACCOUNT_USER_ID", ""));
    }

    /** From the first launch's Top: login, then the SNS login screen. */
    private static SnsLoginActivity snsLoginScreen() {
        TopActivity top = LoginFlow.firstLaunchToTop();
        LoginFlow.tap(top, R.id.login_button);
        LoginActivity login = LoginFlow.start(top, LoginActivity.class);
        LoginFlow.tap(login, R.id.login_sns);
        return LoginFlow.start(login, SnsLoginActivity.class);
    }

    /**
     * Taps Yahoo, signs in on the page the browser opens; the login screen that the page's redirect
     * opens. storedNonce, when not null, replaces the nonce the app stored with its request.
     */
    private static SnsLoginActivity yahooLogin(SnsLoginActivity sns, String yahooId, String password, String storedNonce) throws Exception {
        LoginFlow.tap(sns, R.id.login_from_yahoo);
        Intent browser = LoginFlow.nextStarted(sns);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection page = LoginFlow.browserPost(browser.getDataString(), "yahoo_id", yahooId, "password", password);
        assertEquals(302, page.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0);
        assertEquals(SnsLoginActivity.class.getName(), handler.activityInfo.name);
        if (storedNonce != null) {
            sns.getSharedPreferences("yahoo", Context.MODE_PRIVATE).edit().putString("nonce", storedNonce).commit();
        }
        return Robolectric.buildActivity(SnsLoginActivity.class, redirect).setup().get();
    }

    private static int loginRequests(ApiStubServer api) {
        return (int) api.requestLog().stream().filter(l -> l.startsWith("POST /account/login")).count();
    }

    /** Taps LINE, lets the LINE login screen answer, hands its result back; the messages of the dialogs shown then. */
    private static List<String> lineLogin(SnsLoginActivity sns) {
        int shown = ShadowDialog.getShownDialogs().size();
        LoginFlow.tap(sns, R.id.login_from_line);
        ShadowActivity.IntentForResult request = shadowOf(sns).getNextStartedActivityForResult();
        assertNotNull("LINE login not started", request);
        assertEquals(1, request.requestCode);
        LineAuthenticationActivity line = Robolectric.buildActivity(LineAuthenticationActivity.class, request.intent)
                .create().get();
        shadowOf(sns).receiveResult(request.intent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
        AppHosts.await(() -> true, 0);
        List<String> messages = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog d : dialogs.subList(shown, dialogs.size())) {
            if (d instanceof AlertDialog) {
                messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
                d.dismiss();
            }
        }
        return messages;
    }
}
