/*
 * Tracks whether the app is in the foreground by counting activities that have started but not yet
 * stopped, and reports each move to foreground or background to the tracking helper. The counter
 * rises in onActivityStarted and falls in onActivityStopped, so the first start from zero marks a
 * return to foreground and the drop back to zero marks background. When a HomeActivity stops or is
 * destroyed, any VPN alert dialog is closed; on destroy the tutorial location dialog is also set
 * not visible.
 */
package jp.ne.wi2.psa;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.dialog.TutorialLocationDialog;
import jp.ne.wi2.psa.service.vpn.VPNManager;

/**
 * Class to associate ActivityLifecycle to those Activity lifecycles.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    public enum AppStatus {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND;
    }

    /**
     * Starts as FOREGROUND, before any activity has started.
     */
    private AppStatus mAppStatus = AppStatus.FOREGROUND;

    /**
     * Count of started, not yet stopped activities; it stays correct only because the framework
     * pairs each start with a stop.
     */
    private int running = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Going from 0 to 1 means the app just launched or came back. Switching from activity A to
        // B gives start(B), so running is 2, then stop(A), so running is 1; running never reaches
        // 0, so no background event fires.
        if (++running == 1) {
            mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
            ReproHelper.shared().track(REvent.Main.STATUS_FOREGROUND);
        } else if (running > 1) {
            mAppStatus = AppStatus.FOREGROUND;
        }
    }

    /**
     * アプリがバックグランドになった時にAppStatusをBACKGROUNDに設定する
     *
     * @param activity
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // Zero means no activity of the app is visible any more.
        if (--running == 0) {
            mAppStatus = AppStatus.BACKGROUND;
            ReproHelper.shared().track(REvent.Main.STATUS_BACKGROUND);
        }
        if (activity instanceof HomeActivity) {
            VPNManager vpnManager = VPNManager.getInstance();
            if (vpnManager != null) {
                vpnManager.closeAlertDialog();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof HomeActivity) {
            // Failures are logged and swallowed so cleanup never throws out of the lifecycle
            // callback.
            try {
                VPNManager vpnManager = VPNManager.getInstance();
                if (vpnManager != null) {
                    vpnManager.closeAlertDialog();
                }
                TutorialLocationDialog.setVisible(false);
            } catch (Exception e) {
                Log.e("LifecycleHandler", "onActivityDestroyed error" + e.getMessage());
            }
        }
    }
}
