/*
 * Drives Home's menu fragments the way a user would and checks both the screens and the account
 * state kept by the API stub. Every test creates its own accounts on the stub. openMenu signs the
 * device in by calling ApiAccessorImpl directly, builds a fresh HomeActivity and selects the menu
 * tab. After that the helpers find views in whatever fragment fills menu_container, tap them and
 * poll for up to 10 s, idling the main looper after each step. The fields screen and home are
 * shared by the helpers, and home must be reassigned after every recreate.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.regist.LoginDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.AccessTokenVo;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.stub.api.ApiStubServer;

/**
 * Account change and cancellation from Home's menu tab, against the API stand-in: mail address
 * change through confirm and code, withdrawal of the account, stopping a paid plan and withdrawing
 * the stop, the stop screen each payment type leads to, and the business customer revival.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountChangeCancellationTest {

    private ApiStubServer api;
    /**
     * Kept so tests can recreate Home; recreate returns a new activity, so home has to be
     * reassigned from it.
     */
    private ActivityController<HomeActivity> screen;
    private HomeActivity home;

    @After
    public void settle() {
        AppHosts.settle();
    }

    @Before
    public void setUp() {
        // The same stub is used for every test, so accounts are told apart by unique addresses
        // rather than by clearing the stub.
        api = AppHosts.api();
        AppHosts.validatedNetwork();
    }

    @Test
    public void mailChangeGoesThroughConfirmAndCodeToComplete() {
        String email = unique("mail");
        String newEmail = unique("newmail");
        api.addAccount(email, "password1", "4", 0, 1);
        openMenu(email);

        click(R.id.menu_change_user_info_layout);
        // The user info answers asynchronously, so the test waits until the field holds the
        // signed-in address before editing it.
        await(() -> ((EditText) find(R.id.name_text)).getText().toString().equals(email));
        ((EditText) find(R.id.name_text)).setText(newEmail);
        click(R.id.regist_button);

        assertTrue(shown() instanceof ChangeUserInfoConfirmFragment);
        assertEquals(newEmail, ((TextView) find(R.id.mailaddress_text)).getText().toString());
        click(R.id.regist_button);
        await(() -> shown() instanceof ChangeUserInfoCodeFragment);
        String code = api.lastMailParam(newEmail, "code");
        assertNotNull(code);
        click(R.id.next_button);
        // Tapping next with the code field still empty has to raise the required-code alert.
        assertAlertAndDismiss(R.string.change_user_info_code_required);

        // A wrong code is refused and the screen stays for another try.
        ((EditText) find(R.id.code_text)).setText(code.equals("000000") ? "111111" : "000000");
        click(R.id.next_button);
        await(() -> text(alert()).contains(string(R.string.change_user_info_code_error_message)));
        alert().dismiss();
        assertTrue(shown() instanceof ChangeUserInfoCodeFragment);

        ((EditText) find(R.id.code_text)).setText(code);
        click(R.id.next_button);
        await(() -> shown() instanceof ChangeUserInfoCompleteFragment
                && newEmail.equals(((TextView) find(R.id.mailaddress_text)).getText().toString()));
        // The address is also checked on the stub's account, so the change has to be saved on the
        // server and not just shown on screen.
        assertEquals(newEmail, api.account(newEmail).get("email"));

        // Leaving the complete screen goes back to the user info screen, now showing the new address.
        click(R.id.back_button);
        await(() -> shown() instanceof ChangeUserInfoFragment
                && newEmail.equals(((EditText) find(R.id.name_text)).getText().toString()));
    }

    /** The user info that answers after the screen was rebuilt (turned while loading) fills the new screen. */
    @Test
    public void userInfoLoadedAcrossARotation() {
        String email = unique("turned");
        api.addAccount(email, "password1", "4", 0, 1);
        api.setBirthday(email, "1990-04-07");
        openMenu(email);

        // The 1000 ms delay makes the status answer arrive after the recreate below, so it is the
        // rebuilt fragment that must be filled from it.
        api.delayNextAnswer("GET /account/status", 1000);
        click(R.id.menu_change_user_info_layout);
        // recreate destroys the old activity; the assertions that follow must look through the new
        // one.
        home = screen.recreate().get();
        await(() -> shown() instanceof ChangeUserInfoFragment
                && ((EditText) find(R.id.name_text)).getText().toString().equals(email));
    }

    @Test
    public void changeUserInfoRefusesWhatTheChecksCatch() {
        String email = unique("checks");
        String taken = unique("taken");
        api.addAccount(email, "password1", "3", 0, 0);
        api.addAccount(taken, "password1", "3", 0, 0);
        openMenu(email);
        click(R.id.menu_change_user_info_layout);
        await(() -> ((EditText) find(R.id.name_text)).getText().toString().equals(email));

        // Nothing edited, a malformed or cleared address, passwords that differ: each stops on this
        // screen.
        click(R.id.regist_button);
        // An untouched form fails first, with the input error and not the address error.
        assertAlertAndDismiss(R.string.change_user_info_input_error);
        ((EditText) find(R.id.name_text)).setText("not-an-address");
        click(R.id.regist_button);
        assertAlertAndDismiss(R.string.email_is_not);
        ((EditText) find(R.id.name_text)).setText("");
        click(R.id.regist_button);
        assertAlertAndDismiss(R.string.email_is_not);
        ((EditText) find(R.id.name_text)).setText(email);
        ((EditText) find(R.id.password_text)).setText("newpass123");
        ((EditText) find(R.id.password_form_confirm_text)).setText("newpass124");
        click(R.id.regist_button);
        assertAlertAndDismiss(R.string.password_not_match);
        assertTrue(shown() instanceof ChangeUserInfoFragment);

        // An address another account uses is refused by the server on confirm.
        ((EditText) find(R.id.password_text)).setText("");
        ((EditText) find(R.id.password_form_confirm_text)).setText("");
        ((EditText) find(R.id.name_text)).setText(taken);
        // The first tap moves to the confirm screen; the second sends the change, which the server
        // refuses.
        click(R.id.regist_button);
        click(R.id.regist_button);
        await(() -> text(alert()).contains(string(R.string.error_already_used_email)));
        assertTrue(shown() instanceof ChangeUserInfoConfirmFragment);
        // The refused change leaves the stored address as it was and sends no mail to the taken
        // address.
        assertEquals(email, api.account(email).get("email"));
        assertTrue(api.mailsTo(taken).isEmpty());

        // Back on the edit screen, a change that keeps the address needs no code.
        alert().dismiss();
        click(R.id.back_button);
        await(() -> ((EditText) find(R.id.name_text)).getText().toString().equals(taken));
        ((EditText) find(R.id.name_text)).setText(email);
        ((android.widget.CheckBox) find(R.id.analysis_checkbox)).setChecked(false);
        click(R.id.regist_button);
        click(R.id.regist_button);
        await(() -> shown() instanceof ChangeUserInfoCompleteFragment
                && string(R.string.agree_to_statistics_off).equals(((TextView) find(R.id.analysis_text)).getText().toString()));
        // With the address unchanged, the code step is skipped and the flow goes straight from
        // confirm to complete.
        assertEquals(email, ((TextView) find(R.id.mailaddress_text)).getText().toString());
    }

    @Test
    public void cardPaidStopIsRequestedThenWithdrawn() {
        String email = unique("stop");
        api.addAccount(email, "password1", "4", 0, 1);
        openMenu(email);
        TextView row = (TextView) find(R.id.menu_unregist_service_title);
        // An account with a running plan and no stop on record shows the stop label in this row.
        assertEquals(string(R.string.stop_paid_service), row.getText().toString());

        click(R.id.menu_unregist_service);
        assertTrue(shown() instanceof UnregistCreditCardPaidServiceFragment);
        click(R.id.unregist_credit_unregist_button);
        // Confirms the stop in the dialog the stop button opens.
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> text(alert()).contains(string(R.string.unregist_credit_dialog_cancellation_success)));
        String end = (String) api.account(email).get("cancellation");
        // The stop is booked for the date the paid period ends.
        assertEquals(api.account(email).get("period"), end);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // After the success dialog is closed the container may hold either menu fragment or
        // nothing, so all three are accepted.
        await(() -> shown() instanceof MenuListFragment || shown() instanceof MenuFragment || shown() == null);
        // The app saves the same end date locally, and the row label changes because of it.
        assertEquals(end, prefs().getString("ACCOUNT_CANCELLATION_PAYMENT", ""));
        assertEquals(string(R.string.unstop_paid_service), ((TextView) find(R.id.menu_unregist_service_title)).getText().toString());

        // The same row now offers to withdraw the stop, showing when the plan would end.
        click(R.id.menu_unregist_service);
        assertTrue(shown() instanceof UnregistCreditCardPaidServiceFragment);
        // The stop screen shows the booked end date in this text view.
        assertTrue(((TextView) find(R.id.unregist_credit_paid_service_text_9)).getText().toString().contains(end));
        click(R.id.unregist_credit_unregist_button);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> text(alert()).contains(string(R.string.unregist_credit_cancel_dialog_cancellation_success)));
        assertEquals("", api.account(email).get("cancellation"));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> string(R.string.stop_paid_service).equals(((TextView) find(R.id.menu_unregist_service_title)).getText().toString()));
        // The default "x" makes a missing key fail the check, while a stored empty string passes.
        assertEquals("", prefs().getString("ACCOUNT_CANCELLATION_PAYMENT", "x"));
        // Withdrawing the stop leaves the account status as it was.
        assertEquals("4", api.account(email).get("status"));
    }

    @Test
    public void withdrawalFromTheMenuForEconnectAndFromUserInfoForOthers() {
        String econnect = unique("econnect");
        String econnectId = api.addAccount(econnect, "password1", "4", 8, 11);
        openMenu(econnect);
        click(R.id.menu_cancel_regist_info_layout);
        assertTrue(shown() instanceof DeleteUserInfoFragment);
        // For this account the menu's own withdrawal row leads to a screen that shows the partner
        // section.
        assertTrue(find(R.id.delete_user_info_econnect).isShown());
        withdraw(R.id.delete_user_info_econnect_btn);
        // The stub has to mark the account as deleted.
        assertTrue(api.isDeleted(econnectId));

        String free = unique("free");
        String freeId = api.addAccount(free, "password1", "3", 0, 0);
        openMenu(free);
        // This account has no withdrawal row in the menu; it gets there through the user info
        // screen instead.
        assertFalse(find(R.id.menu_cancel_regist_info_layout).isShown());
        click(R.id.menu_change_user_info_layout);
        await(() -> find(R.id.delete_user_info).isShown());
        click(R.id.delete_user_info);
        assertTrue(shown() instanceof DeleteUserInfoFragment);
        assertTrue(find(R.id.delete_user_info_free).isShown());
        withdraw(R.id.delete_user_info_free_btn);
        assertTrue(api.isDeleted(freeId));
    }

    /** Taps the withdrawal button and confirms; the stored account is wiped and the app starts over. */
    private void withdraw(int button) {
        click(button);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // The completion alert comes only after the server has answered, and by then the stored
        // user id is already cleared.
        await(() -> text(alert()).contains(string(R.string.cancellation_dialog_complete)));
        assertEquals("", prefs().getString("ACCOUNT_USER_ID", ""));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // Closing the completion alert finishes Home and starts Splash, so the app begins again
        // from its first screen.
        assertTrue(home.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherPaymentTypesOpenTheirOwnStopScreens() {
        String email = unique("route");
        api.addAccount(email, "password1", "4", 0, 1);
        openMenu(email);

        // Each call edits the stored payment type and service id, opens the stop row and backs
        // out, so the next call starts from the menu again.
        assertEquals(UnregistGoogleStopPaidServiceFragment.class, stopScreenFor("12", 0));
        assertEquals(UnregistiTuneStopPaidServiceFragment.class, stopScreenFor("11", 0));
        assertEquals(UnregistCtcCommufaPaidServiceFragment.class, stopScreenFor("0", 7));
        assertEquals(UnregistCreditCardPaidServiceFragment.class, stopScreenFor("31", 0));

        // A partner's long-term plan (J:COM) is stopped on the generic screen, through the same API.
        prefs().edit().putString("ACCOUNT_PAYMENT_TYPE", "32").putInt("SERVICE_ID", 1).commit();
        click(R.id.menu_unregist_service);
        assertTrue(shown() instanceof UnregistServiceFragment);
        assertTrue(find(R.id.unregist_jcom_longterm_service).isShown());
        click(R.id.unregist_jcom_longterm_unregist_button);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> text(alert()).contains(string(R.string.unregist_dialog_cancellation_success)));
        assertEquals(api.account(email).get("period"), api.account(email).get("cancellation"));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // Here closing the success dialog leaves the container empty, and the row then offers to
        // withdraw the stop.
        await(() -> shown() == null);
        assertEquals(string(R.string.unstop_paid_service), ((TextView) find(R.id.menu_unregist_service_title)).getText().toString());
    }

    /** Stop screens turned while their requests are answered stay on screen. */
    @Test
    public void stopAnsweredAcrossARotation() {
        String email = unique("turnedstop");
        api.addAccount(email, "password1", "4", 0, 1);
        openMenu(email);
        // A cancellation date is stored in advance, so this stop screen starts in its booked-stop
        // state.
        prefs().edit().putString("ACCOUNT_PAYMENT_TYPE", "32").putInt("SERVICE_ID", 1)
                .putString("ACCOUNT_CANCELLATION_PAYMENT", "2030-01-31").commit();
        click(R.id.menu_unregist_service);
        click(R.id.unregist_jcom_longterm_unregist_button);

        // Holds the cancellation answer back by 1000 ms so that it arrives after the recreate.
        api.delayNextAnswer("PUT /account/cancellation", 1000);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // The rebuilt screen reads the payment type Home's reload stores: the account's own (card).
        prefs().edit().putString("ACCOUNT_PAYMENT_TYPE", "21").commit();
        home = screen.recreate().get();
        // Waits until the stub has logged the PUT, then idles so the late answer reaches the
        // rebuilt screen, which must still show the generic stop fragment.
        await(() -> api.requestLog().stream().anyMatch(l -> l.startsWith("PUT /account/cancellation")));
        idle();
        assertTrue(shown() instanceof UnregistServiceFragment);

        // The card screen's account reload after a granted stop, answered after a turn, is stored.
        String card = unique("turnedcard");
        api.addAccount(card, "password1", "4", 0, 1);
        openMenu(card);
        click(R.id.menu_unregist_service);
        click(R.id.unregist_credit_unregist_button);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> text(alert()).contains(string(R.string.unregist_credit_dialog_cancellation_success)));
        // Delays the status reload that starts when the success dialog is closed, so it is
        // answered only after the recreate.
        api.delayNextAnswer("GET /account/status", 1000);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        home = screen.recreate().get();
        // Passes only once the reloaded cancellation date has been saved into the preferences,
        // even though the screen that asked for it was destroyed.
        await(() -> api.account(card).get("cancellation").equals(prefs().getString("ACCOUNT_CANCELLATION_PAYMENT", "")));
        assertTrue(shown() instanceof UnregistCreditCardPaidServiceFragment);
    }

    /** Opens the menu's stop row for a stored payment type and service, and goes back. */
    private Class<?> stopScreenFor(String paymentType, int serviceId) {
        // Commits synchronously so the menu reads the new values when the row is tapped.
        prefs().edit().putString("ACCOUNT_PAYMENT_TYPE", paymentType).putInt("SERVICE_ID", serviceId).commit();
        click(R.id.menu_unregist_service);
        Fragment screen = shown();
        assertNotNull(screen);
        // The header back button must empty the container, and the assertion below checks that it
        // did.
        click(screen.getView().findViewById(R.id.header_back_button));
        assertEquals(null, shown());
        return screen.getClass();
    }

    @Test
    public void businessCustomerRevivalBringsTheServiceBack() {
        String email = unique("revival");
        api.addAccount(email, "password1", "3", 0, 0);
        openMenu(email);

        // Nothing to revive: the server's message is shown and the screen stays.
        click(R.id.menu_for_business_associated_customer);
        assertTrue(shown() instanceof ForBusinessAssociatedCustomerFragment);
        click(R.id.set_button);
        // With nothing to revive, the server answers with a message in an alert; closing it leaves
        // both the screen and SERVICE_ID at 0.
        await(() -> alert() != null);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof ForBusinessAssociatedCustomerFragment);
        assertEquals(0, prefs().getInt("SERVICE_ID", -1));

        // Marks service 1 as revivable on the stub for this account, so the second tap succeeds.
        api.setRevivableService(email, 1);
        click(R.id.set_button);
        // Waits for both the success alert and the stored service id, because they may arrive in
        // either order.
        await(() -> text(alert()).contains("J:COM") && prefs().getInt("SERVICE_ID", 0) == 1);
        assertEquals(1, api.account(email).get("service_id"));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // Back on the menu, the app goes on to the user info screen for the revived account.
        await(() -> shown() instanceof ChangeUserInfoFragment);
    }

    private void openMenu(String email) {
        // Signs in before Home is built, so Home starts with the saved account.
        signIn(email, "password1");
        screen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = screen.get();
        idle();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
    }

    /** Signs the device in as the app's login does: token, account/login, then the account saved. */
    private void signIn(String email, String password) {
        // Each sign-in gets a fresh device id.
        prefs().edit().putString("DEVICE_ID", UUID.randomUUID().toString()).commit();
        LoginDto dto = new LoginDto();
        dto.type = "email";
        dto.param1 = email;
        dto.param2 = password;
        // A one-element array that the nested callback sets once the account is saved, for await
        // to poll.
        final boolean[] saved = new boolean[1];
        ApiAccessorImpl.getInstance().callLoginApi(dto, new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
            }

            @Override
            public void onSuccess(JSONObject response) {
                AccessTokenVo token = new AccessTokenVo(response);
                // The token is stored only if the login answer carries a non-empty one.
                if (token.getAccess_token() != null && !token.getAccess_token().isEmpty()) {
                    token.updateTokenData();
                }
                ApiAccessorImpl.getInstance().callGetAccountInfoApi(new AccountStatusDto(), new MainThreadCallback() {
                    @Override
                    public void onFail(Exception e) {
                    }

                    @Override
                    public void onSuccess(JSONObject status) {
                        // Writes the account values that Home and these tests read back from the
                        // preferences.
                        new ClientStatusVo(status).saveAccount();
                        saved[0] = true;
                    }
                });
            }
        });
        // Neither onFail does anything, so a failed login shows up only as this await timing out
        // after 10 s.
        await(() -> saved[0]);
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.menu_container);
    }

    private View find(int id) {
        // Looks in the shown fragment's view first, then falls back to the whole window and
        // finally to the activity, so menu rows outside the container can be found too.
        View root = shown() != null && shown().getView() != null ? shown().getView() : home.getWindow().getDecorView();
        View v = root.findViewById(id);
        return v != null ? v : home.findViewById(id);
    }

    private void click(int id) {
        click(find(id));
    }

    private static void click(View v) {
        assertNotNull(v);
        // Fails on views that exist but are hidden, so tapping an invisible row can't pass by
        // accident.
        assertTrue("not shown: " + v, v.isShown());
        v.performClick();
        idle();
    }

    private static void assertAlertAndDismiss(int message) {
        Dialog d = alert();
        assertNotNull(d);
        assertTrue(text(d), text(d).contains(string(message)));
        d.dismiss();
        idle();
    }

    /** The latest alert on screen (not the progress spinner), or null. */
    private static Dialog alert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && (d instanceof android.app.AlertDialog || d instanceof androidx.appcompat.app.AlertDialog)) {
                return d;
            }
        }
        return null;
    }

    private static void press(Dialog d, int which) {
        // Chooses the getButton of whichever AlertDialog class the app used; any other dialog type
        // would fail the cast.
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle();
    }

    private static String text(Dialog d) {
        // Returns an empty string for no dialog, so a contains check inside await simply keeps
        // polling.
        if (d == null) return "";
        List<String> out = new ArrayList<>();
        texts(d.getWindow().getDecorView(), out);
        return String.join("\n", out);
    }

    /**
     * Depth-first walk that gathers the text of every TextView in the view tree, in child order.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void await(java.util.function.BooleanSupplier condition) {
        // Polls for up to 10 s, fails the test on timeout and then idles so that work posted by
        // the answer runs.
        assertTrue(AppHosts.await(condition, 10000));
        idle();
    }

    private static void idle() {
        // Moves the main looper's clock on by 600 ms, running everything posted within that time,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String unique(String what) {
        // A random UUID gives every test account its own address on the shared stub.
        return what + "-" + UUID.randomUUID() + "@example.com";
    }
}
