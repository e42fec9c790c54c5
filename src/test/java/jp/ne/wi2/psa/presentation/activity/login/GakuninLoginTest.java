/*
 * Follows a Gakunin login through the app's URL scheme against the API stub. A link carrying
 * code=500 must show the scheme error and make no gakunin request. Logging in again through the
 * Osaka button opens the IdP page; the stub's browser login returns the link that re-enters
 * Splash. That first login opens the terms screen with the Gakunin service stored. A RESULT_OK
 * from the terms screen is expected to register the account with status "3" and open Home.
 */
package jp.ne.wi2.psa.presentation.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.Consts;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;
import jp.ne.wi2.psa.presentation.activity.regist.TermsOfServiceActivity;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class GakuninLoginTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    /**
     * The Gakunin IdP sends the app back through its URL scheme: a failed IdP login is refused
     * without an API call; a first Gakunin login asks for the terms, and agreeing registers the
     * account and opens Home.
     */
    @Test
    public void gakuninLinkRegistersAfterTerms() throws Exception {
        ApiStubServer api = AppHosts.api();
        // Top has to be reached first, as on a first launch, before a deep link is opened.
        LoginFlow.firstLaunchToTop();

        // Marks the log size, so that only requests from the refused link are searched below.
        int logged = api.requestLog().size();
        SplashActivity splash = LoginFlow.openLink("jp.ne.wi2.gigazo://gakunin-login?code=500");
        GakuninLoginActivity refused = LoginFlow.start(splash, GakuninLoginActivity.class);
        // No earlier dialog is handed in here; the error must show within 2 s.
        assertEquals(refused.getString(R.string.error_gakunin_scheme), LoginFlow.awaitDialogMessage(null, 2000));
        List<String> log = api.requestLog();
        assertFalse(log.subList(logged, log.size()).toString().contains("gakunin"));

        // Again through the screen's Osaka button: the IdP page opens in the browser.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The same refused screen starts the second attempt from its Osaka button.
        LoginFlow.tap(refused, R.id.login_from_gakunin_osaka);
        Intent browser = LoginFlow.nextStarted(refused);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A unique eppn makes this a first Gakunin login, so the terms screen is asked for.
        String eppn = "student" + System.nanoTime() + "@osaka.example.ac.jp";
        // Logs in at the IdP page in place of a browser and returns the scheme link that the IdP
        // sends back.
        String link = LoginFlow.browserLogin(browser.getDataString(), "eppn", eppn);
        splash = LoginFlow.openLink(link);
        GakuninLoginActivity gakunin = LoginFlow.start(splash, GakuninLoginActivity.class);

        Intent terms = LoginFlow.awaitStarted(gakunin, TermsOfServiceActivity.class, 10000);
        assertNotNull("terms not shown", terms);
        // The service id is stored before the terms are agreed to.
        assertEquals((int) Consts.ServiceId.GAKUNIN, LoginFlow.prefs().getInt("SERVICE_ID", 0));

        // Acts as the terms screen returning RESULT_OK, which is the agreement that triggers
        // registration.
        shadowOf(gakunin).receiveResult(terms, Activity.RESULT_OK, new Intent());
        assertNotNull("Home not opened after registration",
                LoginFlow.awaitStarted(gakunin, HomeActivity.class, 10000));
        assertEquals("3", LoginFlow.prefs().getString("ACCOUNT_STATUS", ""));
        assertEquals((int) Consts.ServiceId.GAKUNIN, LoginFlow.prefs().getInt("SERVICE_ID", 0));
    }
}
