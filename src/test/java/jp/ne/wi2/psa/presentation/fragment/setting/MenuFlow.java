package jp.ne.wi2.psa.presentation.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.wi2.psa.AppHosts;
import jp.ne.wi2.psa.SignedInLaunch;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;

/** What the menu tests share: a device signed in to a stand-in account, Home opened on its Menu tab. */
public final class MenuFlow {

    private MenuFlow() {
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Signs this device in to the account (email, password) as the login screen does and stores the
     * account status as the splash screen does before it opens Home.
     */
    public static void signIn(String email, String password) {
        AppHosts.api();
        AppHosts.validatedNetwork();
        prefs().edit().putString("DEVICE_ID", UUID.randomUUID().toString()).commit();
        SignedInLaunch.login(email, password);
        // Null until a callback runs; onFail writes "fail" so the wait ends at once and the status
        // check below reports it.
        String[] code = new String[1];
        ApiAccessorImpl.getInstance().callGetAccountInfoApi(new AccountStatusDto(), new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                ClientStatusVo vo = new ClientStatusVo(json);
                vo.saveAccount();
                code[0] = vo.getStatus_code();
            }

            @Override
            public void onFail(Exception e) {
                code[0] = "fail";
            }
        });
        assertTrue("status answered", AppHosts.await(() -> code[0] != null, 10000));
        // The call answered but the account must report status code "200".
        assertEquals("200", code[0]);
    }

    /** Opens Home and selects its Menu tab; returns the menu list shown. */
    public static HomeActivity openMenu() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets Home's start-up work run before the tab is selected.
        AppHosts.await(() -> false, 300);
        ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // MenuListFragment.fragment is static and may still hold a fragment from an earlier Home,
        // hence the activity check.
        assertTrue("menu list", AppHosts.await(() -> MenuListFragment.fragment != null
                && MenuListFragment.fragment.isResumed() && MenuListFragment.fragment.getActivity() == home, 5000));
        return home;
    }

    /** Taps a view as a finger would: CustomOnClickListener takes one tap per 500 ms, so the clock moves on. */
    public static void click(View view) {
        // A hidden view would take performClick() silently.
        assertTrue("tappable", view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits for a showing alert dialog with this message and returns it (null on time-out). */
    public static AlertDialog awaitDialog(String message, long timeoutMillis) {
        AlertDialog[] found = new AlertDialog[1];
        AppHosts.await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        }, timeoutMillis);
        // Null when no matching dialog showed within the time-out.
        return found[0];
    }

    /** The screen shown in the menu container of the activity's own fragment manager, or null. */
    public static Fragment shown(HomeActivity home) {
        // Null while the menu container holds no screen, as on the menu list.
        return home.getSupportFragmentManager().findFragmentById(R.id.menu_container);
    }
}
