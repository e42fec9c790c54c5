package jp.ne.wi2.psa.service.logic.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.wi2.i2.auth.wispr.bean.WISPAccesssGatewayParam;
import jp.ne.wi2.i2.auth.wispr.util.WISPrUtil;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.service.logic.login.web.WebAPILoginClient;
import jp.ne.wi2.psa.service.logic.login.wi2.WISPrLoginClient;
import jp.ne.wi2.stub.portal.CaptivePortalServer;

/**
 * The hotspot login paths against the captive-portal stand-in, on the port the app's settings
 * name: WISPr with the member's Wi-Fi credentials (WISPrLoginClient) and the Web API login
 * (WebAPILoginClient).
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotLoginTest {

    private Application app;
    private CaptivePortalServer portal;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.check_reachable_domain)).getPort();
        portal = CaptivePortalServer.start(port);
        portal.addUser("psa0000042@psa.example", "wifi-secret");
    }

    @After
    public void tearDown() {
        if (portal != null) {
            portal.stop();
        }
    }

    private void wifiCredentials(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("WIFI_USERNAME", user)
                .putString("WIFI_PASSWORD", password)
                .commit();
    }

    /** A gateway escapes the '&' of its login URL, as XML requires; the URL is read unescaped. */
    @Test
    public void wisprLoginUrlIsUnescaped() {
        WISPAccesssGatewayParam param = WISPrUtil.parseHtml("<html><!--<WISPAccessGatewayParam><Redirect>"
                + "<LoginURL>http://gw.example/login?ap=1&amp;lang=ja</LoginURL><MessageType>100</MessageType>"
                + "<ResponseCode>0</ResponseCode></Redirect></WISPAccessGatewayParam>--></html>");
        assertEquals("http://gw.example/login?ap=1&lang=ja", param.getRedirectType().getLoginUrl());
    }

    /** WISPr: redirect, login accepted (50); a later login first logs the earlier session off. */
    @Test
    public void wisprLoginSucceeds() {
        wifiCredentials("psa0000042@psa.example", "wifi-secret");

        HashMap<String, Object> result = new WISPrLoginClient(app, "\"Wi2\"").login(0);
        assertEquals(Boolean.TRUE, result.get("result"));
        assertEquals(50, result.get("code"));
        assertEquals(Boolean.FALSE, result.get("isAuthenticated"));
        assertTrue(portal.isOnline());

        HashMap<String, Object> again = new WISPrLoginClient(app, "Wi2").login(0);
        assertEquals(Boolean.TRUE, again.get("result"));
        assertEquals(Arrays.asList("GET /ncsi.txt", "POST /wispr/login", "GET /wispr/logoff", "GET /ncsi.txt", "POST /wispr/login"),
                portal.getRequests());
        assertTrue(portal.isOnline());
    }

    /**
     * WISPr: a wrong password is refused (100) and the phone stays behind the portal; a portal page
     * naming a login address outside the operator's domains gets no credentials.
     */
    @Test
    public void wisprBadCredentialsRejected() {
        wifiCredentials("psa0000042@psa.example", "wrong");

        HashMap<String, Object> result = new WISPrLoginClient(app, "Wi2").login(0);
        assertEquals(Boolean.FALSE, result.get("result"));
        assertEquals(100, result.get("code"));
        assertFalse(portal.isOnline());

        wifiCredentials("psa0000042@psa.example", "wifi-secret");
        portal.setLoginHost("127.0.0.1");
        assertNotEquals(Boolean.TRUE, new WISPrLoginClient(app, "Wi2").login(0).get("result"));
        assertEquals(1, portal.getRequests().stream().filter(r -> r.startsWith("POST")).count());
        assertFalse(portal.isOnline());
    }

    /** Web API login: an unknown app is refused (401); the app's own id and secret get in, with landing pages. */
    @Test
    public void webLogin() {
        WebAPILoginClient refused = new WebAPILoginClient(app, "\"FreeSpot\"");
        assertFalse(refused.login());
        assertEquals("401", refused.message);
        assertFalse(portal.isOnline());

        portal.addApp(app.getString(R.string.wifi_webapi_appid), app.getString(R.string.wifi_webapi_secret));
        portal.setLandingPage("ja", "http://127.0.0.1:18081/lp/ja");
        WebAPILoginClient client = new WebAPILoginClient(app, "\"FreeSpot\"");
        assertTrue(client.login());
        assertEquals("authenticated", client.message);
        assertEquals("http://127.0.0.1:18081/lp/ja", client.lpUrl.get("ja"));
        assertTrue(portal.isOnline());
    }
}
