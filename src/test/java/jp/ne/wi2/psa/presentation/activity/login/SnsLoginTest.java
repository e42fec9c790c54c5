package jp.ne.wi2.psa.presentation.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.LineAuthenticationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest {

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

        TopActivity top = LoginFlow.firstLaunchToTop();
        LoginFlow.tap(top, R.id.login_button);
        LoginActivity login = LoginFlow.start(top, LoginActivity.class);
        LoginFlow.tap(login, R.id.login_sns);
        SnsLoginActivity sns = LoginFlow.start(login, SnsLoginActivity.class);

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
