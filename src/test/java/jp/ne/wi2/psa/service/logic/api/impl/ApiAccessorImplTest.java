/*
 * Checks how ApiAccessorImpl renews an access token around an API call, using the shared API
 * server from AppHosts. setUp registers the device token, saves it to preferences and logs in to a
 * new account. Each test then changes the server's token handling and reads the server's request
 * log from a recorded index, to count and order only the requests its own call made. The await
 * helper turns each asynchronous call into a single JSON answer.
 */
package jp.ne.wi2.psa.service.logic.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccessTokenDto;
import jp.ne.wi2.psa.service.facade.dto.regist.LoginDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.vo.api.AccessTokenVo;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.stub.api.ApiStubServer;

/** Token renewal around API calls: MainThreadCallback's 401 path and ApiAccessorImpl's own check. */
@RunWith(RobolectricTestRunner.class)
public class ApiAccessorImplTest {

    private ApiStubServer api;
    /**
     * The singleton is shared with the app and reads its tokens from the default preferences, so
     * state written in setUp is what each call uses.
     */
    private final ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();

    @After
    public void settle() {
        AppHosts.settle();
    }

    /** A registered device (its token as Splash saves it) logged in to a new account. */
    @Before
    public void setUp() {
        api = AppHosts.api();
        AccessTokenDto device = new AccessTokenDto();
        device.setAccessTokenParam();
        // Requests a device token with the parameters that setAccessTokenParam filled in, then
        // saves it under the device's username the same way the Splash screen does.
        JSONObject token = await(cb -> accessor.callCreateAccessTokenApi(device, cb));
        new AccessTokenVo(token).saveTokenData(device.username);

        LoginDto login = new LoginDto();
        login.type = "email";
        login.param1 = "token-" + System.nanoTime() + "@example.com";
        login.param2 = "secret12";
        // Account status "3" is the value expireAccessToken's test reads back as
        // getAccount_status.
        api.addAccount(login.param1, login.param2, "3", 1, 1);
        // Login must answer 200 here, otherwise every test would start without a usable session.
        assertEquals("200", await(cb -> accessor.callLoginApi(login, cb)).optString("response_code"));
    }

    /**
     * An access token the server has expired is answered 401: a new one is issued and the same
     * request is sent again. A refresh time passed on the phone renews by refresh token first.
     */
    @Test
    public void expiredTokenIsRenewedAndRequestResent() {
        String expired = prefs().getString("ACCESS_TOKEN", "");
        // Only the server treats this token as expired, while the phone still holds it, so the
        // first status request is sent with it and gets 401.
        api.expireAccessToken(expired);
        // Recording the log size here limits the checks to the requests this call makes.
        int from = api.requestLog().size();
        JSONObject status = await(cb -> accessor.callGetAccountInfoApi(statusFields(), cb));
        assertEquals("200", new ClientStatusVo(status).getStatus_code());
        assertEquals("3", new ClientStatusVo(status).getAccount_status());
        List<String> log = api.requestLog().subList(from, api.requestLog().size());
        // Exactly three requests: the 401, one token POST answered 201, and the same status
        // request resent and answered 200.
        assertEquals(3, log.size());
        assertTrue(log.get(0), log.get(0).startsWith("GET /account/status?") && log.get(0).endsWith("-> 401"));
        assertEquals("POST /account/token -> 201", log.get(1));
        assertTrue(log.get(2), log.get(2).startsWith("GET /account/status?") && log.get(2).endsWith("-> 200"));
        String renewed = prefs().getString("ACCESS_TOKEN", "");
        assertNotEquals(expired, renewed);

        String refreshToken = prefs().getString("REFRESH_TOKEN", "");
        // Setting REFRESH_TIME to 60 s ago makes the client renew by refresh token before sending,
        // so the log starts with the token POST and not with a 401.
        prefs().edit().putString("REFRESH_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 60000))).commit();
        from = api.requestLog().size();
        assertEquals("200", await(cb -> accessor.callGetAccountInfoApi(statusFields(), cb)).optString("response_code"));
        log = api.requestLog().subList(from, api.requestLog().size());
        assertEquals("POST /account/token -> 201", log.get(0));
        assertTrue(log.get(1), log.get(1).endsWith("-> 200"));
        assertNotEquals(refreshToken, prefs().getString("REFRESH_TOKEN", ""));
        assertNotEquals(renewed, prefs().getString("ACCESS_TOKEN", ""));
    }

    /** When the server refuses the new token (400, wrong client secret), the caller's onFail runs. */
    @Test
    public void refusedRenewalEndsInFail() {
        api.expireAccessToken(prefs().getString("ACCESS_TOKEN", ""));
        // The wrong suffix makes the token POST fail with 400; finally clears it so later tests
        // see the server's normal client check.
        api.setClientSuffix("-not-the-app-suffix");
        try {
            JSONObject answer = await(cb -> accessor.callGetAccountInfoApi(statusFields(), cb));
            // "fail" is the value await records when onFail runs.
            assertEquals("fail", answer.optString("response_code"));
            assertTrue(api.requestLog().contains("POST /account/token -> 400"));
        } finally {
            api.setClientSuffix(null);
        }
    }

    /** A server that still answers 401 after a successful renewal gets one resend, not a loop. */
    @Test
    public void stillRefusedTokenIsRenewedOnce() {
        // A lifetime of -1 makes every token the server issues already expired, so the resent
        // request is refused again; finally restores 3600.
        api.setAccessTokenLifetime(-1);
        try {
            api.expireAccessToken(prefs().getString("ACCESS_TOKEN", ""));
            int from = api.requestLog().size();
            await(cb -> accessor.callGetAccountInfoApi(statusFields(), cb));
            List<String> log = api.requestLog().subList(from, api.requestLog().size());
            // Three requests, not five, shows the second 401 did not start another renewal.
            assertEquals(3, log.size());
            assertEquals("POST /account/token -> 201", log.get(1));
            assertTrue(log.get(2), log.get(2).startsWith("GET /account/status?") && log.get(2).endsWith("-> 401"));
        } finally {
            api.setAccessTokenLifetime(3600);
        }
    }

    // ---------------------------------------------------------------------------------------

    private interface Call {
        void start(MainThreadCallback callback);
    }

    /**
     * Starts the call and runs the main looper until its callback ran; onFail gives
     * {"response_code":"fail"}. Only one answer may come.
     */
    private static JSONObject await(Call call) {
        List<JSONObject> answers = new ArrayList<>();
        call.start(new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                answers.add(json);
            }

            @Override
            public void onFail(Exception e) {
                try {
                    answers.add(new JSONObject().put("response_code", "fail"));
                } catch (Exception never) {
                    throw new IllegalStateException(never);
                }
            }
        });
        assertTrue("no answer", AppHosts.await(() -> !answers.isEmpty(), 10000));
        // The extra 200 ms gives a second, late callback time to arrive, so the size check below
        // catches a call that answers twice.
        AppHosts.await(() -> false, 200);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /**
     * These fields ask for the account status and user id that ClientStatusVo reads from the
     * answer.
     */
    private static AccountStatusDto statusFields() {
        List<String> fields = new ArrayList<>();
        fields.add("status");
        fields.add("user_id");
        return new AccountStatusDto(fields);
    }

    /**
     * The same default preferences the accessor writes tokens to, so the tests see the tokens it
     * saves.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
