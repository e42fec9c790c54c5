/*
 * Handles the system's captive-portal sign-in intent. It checks the current SSID: for networks
 * that neither WISPr nor web-API auth covers, it forwards the CaptivePortal and Network extras to
 * the first system login activity that starts. For covered networks it records a tracking event
 * and does not redirect. The activity finishes in both branches; an intent with any other action
 * leaves it open without setting content.
 */
package jp.ne.wi2.psa.presentation.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.CaptivePortal;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;

import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.WifiUtil;

public class CaptivePortalActivity extends FragmentActivity {
    private static final String LOG_TAG = "CaptivePortalActivity";
    /**
     * Candidates are tried in list order, the first package name before the second.
     */
    private final List<ComponentNameSet> componentNameSets =
            Arrays.asList(
                    new ComponentNameSet("com.google.android.captiveportallogin", "com.android.captiveportallogin.CaptivePortalLoginActivity"),
                    new ComponentNameSet("com.android.captiveportallogin", "com.android.captiveportallogin.CaptivePortalLoginActivity")
                    );

    private class ComponentNameSet {
        String packageName;
        String className;
        ComponentNameSet(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();

        // Captive Portal からの遷移確認
        if (ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN.equals(startIntent.getAction())) {
            // The CaptivePortal object is passed on unchanged, so the login activity it reaches
            // can report the result to the system.
            CaptivePortal captivePortal = startIntent.getParcelableExtra(ConnectivityManager.EXTRA_CAPTIVE_PORTAL);

            String currentSSID = WifiUtil.getSSID();
            // Redirect only when neither auth check claims the SSID; if either one does, the else
            // branch runs.
            if(!WifiUtil.isWifiAuthWISPr(currentSSID) && !WifiUtil.isWifiAuthWebApi(currentSSID)) {
                Log.d(LOG_TAG, "ACTION_CAPTIVE_PORTAL_SIGN_IN: redirect captivePortalLogin.");
                Network selectNetwork = (Network) startIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);

                // Android OS 標準のログイン画面へ順に接続を試み、最初に成功した時点で終了する
                boolean pass = false;
                // The loop stops at the first successful start. If every candidate fails, the
                // activity still finishes with no login screen shown.
                for (ComponentNameSet componentNameSet: componentNameSets) {
                    pass = captivePortalLogin(captivePortal, selectNetwork, componentNameSet);
                    if (pass) {
                        break;
                    }
                }

                finish();
            }
            // 動作中の Wi-Fi がアプリの認証対象の場合はリダイレクトさせない
            else {
                ReproHelper.shared().trackScreenCaptivePortal(this, currentSSID);
                Log.d(LOG_TAG, "ACTION_CAPTIVE_PORTAL_SIGN_IN: disable captivePortal." );
                finish();
            }
        }
    }

    /**
     * Returns true once startActivity returns without throwing. Any exception, such as when the
     * target package is not installed, is logged and gives false, so the caller tries the next
     * candidate.
     */
    private boolean captivePortalLogin(CaptivePortal captivePortal, Network selectNetwork, ComponentNameSet componentNameSet) {
        try {
            Intent propagate = new Intent();
            propagate.setAction(ConnectivityManager.ACTION_CAPTIVE_PORTAL_SIGN_IN);
            // An explicit component sends the intent to that exact package and class instead of
            // letting the system resolve the action.
            propagate.setComponent(new ComponentName(componentNameSet.packageName, componentNameSet.className));
            propagate.putExtra(ConnectivityManager.EXTRA_NETWORK, selectNetwork);
            propagate.putExtra(ConnectivityManager.EXTRA_CAPTIVE_PORTAL, captivePortal);
            startActivity(propagate);
            return true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "captivePortalLogin error.",e);
            return false;
        }
    }
}
