/*
 * Drives a whole sign-up by mail under Robolectric against the API stub: a launcher start of
 * Splash, then Top, the plan page, the terms, the mail form and the profile screen, ending at
 * Home. Each screen is built from the intent its predecessor recorded, found by next, and every
 * tap goes through click so the app's tap guard lets the following tap through. The stub server is
 * the shared state: it supplies the hash from the registration mail and holds the account whose
 * fields the test checks at the end.
 */
package jp.ne.wi2.psa.presentation.activity.regist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.psa.presentation.dialog.RegistSendMailCompleteDialog;
import jp.ne.wi2.psa.presentation.dialog.RegistSendMailConfirmDialog;
import jp.ne.wi2.stub.api.ApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class MailSignUpTest {

    @After
    public void settle() {
        AppHosts.settle();
    }

    /**
     * Top's sign-up button, the free plan, the terms agreed, registration by mail; the mail's link
     * opens the profile screen, which refuses passwords that differ, then with the gender and
     * birthday picked ends in an account the API stand-in holds, and Home.
     */
    @Test
    public void signUpByMailToHeldAccount() throws Exception {
        // The stub and the network state are set up before Splash is launched, since that launch
        // is what registers the device and stores ACCESS_TOKEN.
        ApiStubServer api = AppHosts.api();
        AppHosts.validatedNetwork();
        // The tap guard is a static flag that an earlier test can leave off, so it is switched
        // back on before the first tap.
        ReflectionHelpers.setStaticField(CustomOnClickListener.class, "enabled", true);
        // nanoTime makes the address unique, so api.account(email) starts out null even when
        // earlier tests in the same run have registered accounts.
        String email = "signup-" + System.nanoTime() + "@example.com";

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        // await polls for up to 10000 ms until the token is non-empty; the 600 ms idle that
        // follows runs Splash's pending main-looper work before Top is looked for.
        assertTrue("device token", AppHosts.await(() -> !prefs().getString("ACCESS_TOKEN", "").isEmpty(), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TopActivity top = next(splash, TopActivity.class);
        click(top.findViewById(R.id.sign_up_button));
        // The service's plan message, then the plan page.
        assertTrue(AppHosts.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        SelectPlanActivity plan = next(top, SelectPlanActivity.class);
        WebView planPage = plan.findViewById(R.id.content_web_view);
        // pageLinks reads the links of the loaded plan page; the first one, request_pay=0, is the
        // free plan, and handing it to the WebViewClient stands for the user's tap.
        List<String> plans = AppHosts.pageLinks(shadowOf(planPage).getLastLoadedUrl());
        assertEquals(Arrays.asList("jp.ne.wi2.gigazo://new-regist-pay?request_pay=0",
                "jp.ne.wi2.gigazo://new-regist-pay?request_pay=1"), plans);
        shadowOf(planPage).getWebViewClient().shouldOverrideUrlLoading(planPage, plans.get(0));

        TermsOfServiceActivity terms = next(plan, TermsOfServiceActivity.class);
        // Terms starts this dialog activity as soon as it opens; the test only checks its class
        // and does not build it, so it stays on the terms screen, whose URL carries request_pay=0
        // from the chosen plan.
        assertEquals(TermsOfServiceDialogActivity.class.getName(),
                shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        assertEquals(terms.getString(R.string.url_signup_contract_v2) + "?service_id=0&request_pay=0&sp=Android",
                shadowOf((WebView) terms.findViewById(R.id.content_web_view)).getLastLoadedUrl());
        click(terms.findViewById(R.id.button_agreement));

        SelectRegisterTypeActivity type = next(terms, SelectRegisterTypeActivity.class);
        ((EditText) type.findViewById(R.id.editText)).setText(email);
        click(type.findViewById(R.id.send_button));
        // The confirm dialog is a fragment found by its tag, and it is null if the send button did
        // not open it.
        RegistSendMailConfirmDialog confirm = (RegistSendMailConfirmDialog)
                type.getSupportFragmentManager().findFragmentByTag(RegistSendMailConfirmDialog.TAG);
        assertNotNull("confirm dialog", confirm);
        click(confirm.getDialog().findViewById(R.id.confirm_send_mail));
        // The complete dialog appears only once the send has finished, so the test polls for it
        // for up to 10000 ms.
        assertTrue("mail sent", AppHosts.await(() ->
                type.getSupportFragmentManager().findFragmentByTag(RegistSendMailCompleteDialog.TAG) != null, 10000));
        // The email parameter of the last mail the stub sent to this address is the value the
        // mail's link carries.
        String hash = api.lastMailParam(email, "email");
        assertNotNull("registration mail", hash);

        // The mail's link, as the phone routes it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jp.ne.wi2.gigazo://regist-profile?email=" + hash));
        // resolveActivity returns null when no declared activity takes the link, which the next
        // assertion reports.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertNotNull("link handler", handler);
        assertEquals(UserProfileSettingActivity.class.getName(), handler.activityInfo.name);
        link.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        UserProfileSettingActivity profile = Robolectric.buildActivity(UserProfileSettingActivity.class, link).setup().get();
        assertEquals(email, ((TextView) profile.findViewById(R.id.email_value_label)).getText().toString());
        ((Spinner) profile.findViewById(R.id.gender_text)).setSelection(2);
        // Tapping the birthday row opens a date picker, which is taken as the latest dialog shown.
        click(profile.findViewById(R.id.input_birthday_layout));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(1995, 3, 8);
        // DatePicker months count from 0, so updateDate(1995, 3, 8) is 8 April 1995: the label is
        // formatted with 1995, 4, 8 and the stub stores 1995-04-08.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the picked date reach the birthday label before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(profile.getString(R.string.birthday_form, 1995, 4, 8),
                ((TextView) profile.findViewById(R.id.birthday_form)).getText().toString());

        ((EditText) profile.findViewById(R.id.password_text)).setText("secret123");
        ((EditText) profile.findViewById(R.id.password_form_confirm_text)).setText("secret124");
        // The confirmation differs only in its last digit, so the app refuses before anything is
        // sent, and the stub still has no account for the address.
        click(profile.findViewById(R.id.regist_button));
        assertEquals(profile.getString(R.string.password_not_match),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertNull("nothing registered", api.account(email));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) profile.findViewById(R.id.password_form_confirm_text)).setText("secret123");
        // With matching passwords, registration goes out and next waits up to 10000 ms for Home.
        click(profile.findViewById(R.id.regist_button));
        next(profile, HomeActivity.class);
        Map<String, Object> account = api.account(email);
        assertNotNull("held account", account);
        assertEquals("3", account.get("status"));
        // Spinner position 2 is stored as female.
        assertEquals("female", account.get("gender"));
        assertEquals("1995-04-08", account.get("birthday"));
        // The user id the app keeps in its default preferences must equal the one the stub gave
        // the new account.
        assertEquals(account.get("user_id"), prefs().getString("ACCOUNT_USER_ID", ""));
    }

    /**
     * These are the default preferences in which the app keeps ACCESS_TOKEN and ACCOUNT_USER_ID.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A tap, then the half second CustomOnClickListener waits before it takes the next one. */
    private static void click(View view) {
        // performClick returns false when the view has no click listener, which fails the
        // assertion.
        assertTrue(view.performClick());
        // Idling 600 ms moves the clock past the 500 ms guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Builds and resumes the screen the activity starts (others it starts meanwhile are passed over). */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // A one-element array lets the lambda hand the found intent back to the test.
        Intent[] found = new Intent[1];
        AppHosts.await(() -> {
            // Each poll takes one recorded intent and drops it when it is another screen or has no
            // component, so screens started before the wanted one are passed over; if no match
            // comes within 10000 ms, the assertion below fails.
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        }, 10000);
        assertNotNull(screen.getSimpleName() + " not started from " + from.getClass().getSimpleName(), found[0]);
        return Robolectric.buildActivity(screen, found[0]).setup().get();
    }
}
