/*
 * Robolectric tests that walk the app from its first-launch Top screen through the login screens
 * to a partner sign-in against the API stub, then check that Home opens and the account is stored.
 * Each test registers a fresh account on the stub and links a partner identity to it. It then taps
 * through the LoginFlow helpers and answers the page the browser intent points at with
 * LoginFlow.browserLogin. Finally it reopens the app through the link that page returns, so Splash
 * hands the link on to a login screen.
 */
package jp.ne.wi2.psa.presentation.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class PartnerLoginTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    /**
     * Login screen's partner button opens the eConnect page in the browser; its redirect
     * (jp.ne.wi2.gigazo://econnect-login) signs the linked account in and opens Home.
     */
    @Test
    public void econnectLinkSignsIn() throws Exception {
        ApiStubServer api = AppHosts.api();
        // System.nanoTime keeps the address and partner id distinct from those of earlier tests on
        // the same stub.
        String email = "partner-" + System.nanoTime() + "@example.com";
        String partnerId = "ec" + System.nanoTime();
        String userId = api.addAccount(email, "secret12", "4", 8, 11);
        api.linkIdentity(email, "econnect", partnerId);

        TopActivity top = LoginFlow.firstLaunchToTop();
        LoginFlow.tap(top, R.id.login_button);
        LoginActivity login = LoginFlow.start(top, LoginActivity.class);
        LoginFlow.tap(login, R.id.login_partner);
        PartnerLoginActivity partner = LoginFlow.start(login, PartnerLoginActivity.class);
        LoginFlow.tap(partner, R.id.login_from_econnect);
        // nextStarted gives the intent the partner screen launched; ACTION_VIEW shows it went to a
        // browser rather than to another app screen.
        Intent browser = LoginFlow.nextStarted(partner);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // Submits partnerId on the page the intent points at and yields the app link that the page
        // redirects to.
        String link = LoginFlow.browserLogin(browser.getDataString(), "partner_id", partnerId);
        SplashActivity splash = LoginFlow.openLink(link);
        // Splash forwards the link to the partner login screen, which is built from the intent
        // Splash started so that the flow can go on.
        PartnerLoginActivity linked = LoginFlow.start(splash, PartnerLoginActivity.class);
        assertNotNull("Home not opened after the eConnect login",
                LoginFlow.awaitStarted(linked, HomeActivity.class, 10000));
        assertEquals(userId, LoginFlow.prefs().getString("ACCOUNT_USER_ID", ""));
        assertEquals("4", LoginFlow.prefs().getString("ACCOUNT_STATUS", ""));
        // The trailing space in the prefix keeps a longer type value such as "econnectX" from
        // matching.
        assertTrue("eConnect profile", AppHosts.await(() -> api.requestLog().stream()
                .anyMatch(l -> l.startsWith("GET /account/profile?type=econnect ")), 10000));
    }

    /**
     * Login screen's au ID button: the au ID page (from account/oidc/begin) sends the app back
     * through jp.ne.wi2.gigazo://au-id-login, and the linked account signs in and opens Home.
     */
    @Test
    public void auIdLinkSignsIn() throws Exception {
        ApiStubServer api = AppHosts.api();
        String email = "au-" + System.nanoTime() + "@example.com";
        String auId = "au" + System.nanoTime();
        String userId = api.addAccount(email, "secret12", "4", 0, 1);
        api.linkIdentity(email, "auid", auId);

        TopActivity top = LoginFlow.firstLaunchToTop();
        LoginFlow.tap(top, R.id.login_button);
        LoginActivity login = LoginFlow.start(top, LoginActivity.class);
        LoginFlow.tap(login, R.id.login_from_auid);
        Intent[] browser = new Intent[1];
        // The browser intent is polled for up to 10 s; the one-element array lets the lambda keep
        // the intent it found.
        AppHosts.await(() -> (browser[0] = LoginFlow.nextStarted(login)) != null, 10000);
        assertNotNull("au ID page not opened", browser[0]);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());

        String link = LoginFlow.browserLogin(browser[0].getDataString(), "au_id", auId);
        SplashActivity splash = LoginFlow.openLink(link);
        // This time Splash routes the link to LoginActivity, not to the partner login screen.
        LoginActivity linked = LoginFlow.start(splash, LoginActivity.class);
        assertNotNull("Home not opened after the au ID login",
                LoginFlow.awaitStarted(linked, HomeActivity.class, 10000));
        assertEquals(userId, LoginFlow.prefs().getString("ACCOUNT_USER_ID", ""));
    }
}
