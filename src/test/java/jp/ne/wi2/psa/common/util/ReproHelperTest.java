/*
 * Robolectric tests of ReproHelper's analytics path, from tracked events to uploads and in-app
 * messages. Tests that check uploads start a stub server on the port of the app's repro_endpoint
 * string, launch SplashActivity (or a signed-in first launch) and then poll the server's received
 * events or the shown dialogs for up to 10 s. tearDown settles the app hosts and stops the server
 * when one was started.
 */
package jp.ne.wi2.psa.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import io.repro.android.Config;
import io.repro.android.Session;
import io.repro.android.stub.ReproStubServer;
import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.SignedInLaunch;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class ReproHelperTest {

    private ReproStubServer server;

    /** The analytics stand-in where the app's repro_endpoint setting points; uploads every 200 ms. */
    private void startStandIn() throws Exception {
        // Only the port of repro_endpoint is used, so the SDK's uploads reach this local server.
        server = ReproStubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.repro_endpoint)).getPort());
        Config.setUploadInterval(200);
    }

    @After
    public void tearDown() {
        AppHosts.settle();
        // server stays null in tests that never call startStandIn, such as
        // eventFilesAreNamedAfterTheEvent.
        if (server != null) {
            server.stop();
        }
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The first launch's event reaches the analytics upload with its category; events off the allow list never do. */
    @Test
    public void trackedEventReachesUpload() throws Exception {
        startStandIn();
        AppHosts.api();
        AppHosts.validatedNetwork();

        // Tracked before Splash starts so that it sits among the pending events; the loop below
        // then shows that screen_notify never reached the server.
        ReproHelper.shared().track(REvent.Notice.SCREEN_NOTIFY);
        Robolectric.buildActivity(SplashActivity.class, launcher()).setup();

        // Blocks up to 10000 ms for an upload named app_first_launch; a null result means it never
        // arrived.
        JSONObject event = server.awaitEvent("app_first_launch", 10000);
        assertNotNull("app_first_launch not uploaded", event);
        assertEquals("主要機能", event.getJSONObject("properties").getString("category"));
        for (JSONObject e : server.events()) {
            assertFalse("screen_notify".equals(e.optString("name")));
        }
    }

    /** Until they are sent, events wait in files named after the event and numbered per name. */
    @Test
    public void eventFilesAreNamedAfterTheEvent() {
        AppHosts.api();
        AppHosts.validatedNetwork();
        Robolectric.buildActivity(SplashActivity.class, launcher()).setup();

        ReproHelper.shared().track(REvent.Home.SCREEN_HOME);
        ReproHelper.shared().track(REvent.Home.SCREEN_HOME);
        // Two tracks of the same event must give two files numbered 001 and 002; the directory is
        // polled until both appear.
        assertTrue("event files", AppHosts.await(() -> {
            String[] names = Session.getCurrentEventDir().list();
            // containsAll lets other event files, such as the launch's own, sit in the same
            // directory.
            return names != null && Arrays.asList(names).containsAll(
                    Arrays.asList("event_screen_home_001.json", "event_screen_home_002.json"));
        }, 10000));
    }

    /** An in-app message whose trigger is the tutorial screen shows its panel over Top. */
    @Test
    public void triggerShowsPanel() throws Exception {
        startStandIn();
        // One dialog panel, shown when screen_tutorial is tracked; its header becomes the dialog
        // title and its body the dialog message checked below.
        server.putMessage(new JSONObject("{\"id\":\"m1\",\"variant_group_id\":\"v1\",\"kind\":\"dialog\","
                + "\"trigger\":{\"type\":\"event\",\"condition\":{\"event_name\":\"screen_tutorial\"}},"
                + "\"panels\":[{\"header\":\"Welcome\",\"body\":\"Free Wi-Fi everywhere\",\"cta_primary\":\"OK\"}]}"), null);
        SignedInLaunch.firstLaunch();

        assertTrue("panel", AppHosts.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && "Welcome".equals(String.valueOf(shadowOf(d).getTitle()));
        }, 10000));
        assertEquals("Free Wi-Fi everywhere", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Showing the message is itself reported to the server as an event.
        assertNotNull(server.awaitEvent("___repro___show_in_app_message", 10000));
    }
}
