/*
 * Checks that a new push token given to PSAFirebaseInstanceIdService is stored on the API server
 * under the signed-in device's id and passed to the analytics SDK.
 */
package jp.ne.wi2.psa.service.logic.core;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.repro.android.InternalExtras;
import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.SignedInLaunch;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class PSAFirebaseInstanceIdServiceTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    /** A new push token is sent with the device's data to the API, then handed to the analytics SDK. */
    @Test
    public void newTokenReachesServerAndRepro() {
        ApiStubServer api = AppHosts.api();
        // firstLaunch leaves the DEVICE_ID that the server's record is looked up by.
        SignedInLaunch.firstLaunch();
        String deviceId = SignedInLaunch.prefs().getString("DEVICE_ID", "");
        String token = "fcm-" + System.nanoTime();

        // Calls onNewToken directly on a created service, as the messaging library would when it
        // issues a token.
        Robolectric.buildService(PSAFirebaseInstanceIdService.class).create().get().onNewToken(token);

        // Both conditions must hold within 10000 ms; the check is retried rather than made once,
        // because the server may not have the token when onNewToken returns.
        assertTrue(AppHosts.await(() -> token.equals(api.deviceField(deviceId, "push_token"))
                && token.equals(InternalExtras.getFcmToken()), 10000));
    }
}
