/*
 * Application entry point that keeps a static reference to itself and, in onCreate, sets up
 * lifecycle callbacks, crash and analytics collection flags, push token forwarding, tracking user
 * profiles and install attribution. It also listens to activity lifecycles itself. Each time an
 * activity implementing IVersionable resumes, it calls the version API, compares the installed
 * version name with the required one part by part, and posts a forced or optional update dialog to
 * the main thread. A static activity list can be finished all at once through finishTopActivity.
 */
package jp.ne.wi2.psa;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.PackageUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.IVersionable;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.VersionVo;

import org.json.JSONObject;

public class PSAApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = PSAApp.class.getSimpleName();

    /**
     * Set in onCreate; getInstance returns null and getContext throws NullPointerException if
     * called before that.
     */
    private static PSAApp instance;
    private static final String APPSFLYER_LOG_TAG = AppsFlyerLib.class.getSimpleName();


    public static PSAApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this class so onActivityResumed runs the version check on every activity
        // resume.
        registerActivityLifecycleCallbacks(this);
        Log.i_console_only(LOG_TAG, "onCreate");
        // Must be assigned before getContext() and setAppsFlyer run below, since both read this
        // static field.
        instance = this;
        registerActivityLifecycleCallbacks(new LifecycleHandler());
        ReproHelper.shared().setUp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(ResourceUtil.getBoolean(R.bool.firebase_crashlytics_enabled));
        FirebaseAnalytics.getInstance(getContext()).setAnalyticsCollectionEnabled(ResourceUtil.getBoolean(R.bool.firebase_analytics_enabled));
        // The token arrives asynchronously; on success it becomes the push registration ID, and a
        // failed task is ignored without logging.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        Repro.setPushRegistrationID(token);
                    }
                });
        ReproHelper.shared().setUserProfileOSVersion();
        ReproHelper.shared().setUserProfileAppVersion(this);
        ReproHelper.shared().setUserProfileOptions();
        setAppsFlyer();
    }

    /**
     * Public and mutable; callers add activities here so finishTopActivity can close them
     * together.
     */
    public static ArrayList<Activity> topActivityList = new ArrayList<>();

    /**
     * Finishes each entry that is not null and not already destroyed, then starts a fresh empty
     * list.
     */
    public static void finishTopActivity() {
        for (Activity activity : topActivityList) {
            if (activity != null && !activity.isDestroyed()) {
                activity.finish();
            }
        }
        // Replaced rather than cleared, so any caller still holding the old list keeps its
        // entries.
        topActivityList = new ArrayList<>();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only activities implementing IVersionable are checked; all others return at once.
        IVersionable versionable = null;
        if (activity instanceof IVersionable) {
            versionable = (IVersionable) activity;
        }
        if (versionable == null) return;
        final IVersionable finalVersionable = versionable;
        // Runs on every resume, so coming back to the same activity triggers a new API call.
        ApiAccessorImpl.getInstance().callGetVersionApi(new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                VersionVo versionVo = new VersionVo(response);
                // Any response code other than "200" is ignored, and onFail does nothing, so
                // network errors show no dialog.
                if (!"200".equals(versionVo.mResponseCode)) {
                    return;
                }

                try {
                    // 端末インストールのアプリのバージョン名取得
                    int[] currentVersion = divideThreeVersion(PackageUtil.getVersionName(PSAApp.this.getApplicationContext()), true);
                    int[] requiredVersion = divideThreeVersion(versionVo.mRequiredVersion, false);
                    // Null means the required version could not be parsed, so no update is
                    // offered.
                    if (requiredVersion == null) {
                        return;
                    }
                    // Installed "1.15.5" gives {1,15,5}; required "1.16.0" gives {1,16,0}. Major
                    // parts are equal and minor 15 < 16, so an update is needed.
                    if (forceUpdateNeeded(currentVersion, requiredVersion)) {
                        // アップデートが必要な場合、現在のアクティビティに提示
                        if ("force".equals(versionVo.mUpdateType)) {
                            // Only the exact update type "force" gets the forced dialog; any other
                            // value, including null, gets the optional one.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    finalVersionable.showForcedDialog(versionVo);
                                }
                            });

                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    finalVersionable.showOptionalDialog(versionVo);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception during the comparison falls back to the forced dialog.
                    Log.e(LOG_TAG, "onActivityResumed 強制アップデート処理で例外が発生しました。", e);
                    //強制アップデート
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            finalVersionable.showForcedDialog(versionVo);
                        }
                    });
                }
            }

            @Override
            public void onFail(Exception e) {
            }
        });
    }

    /**
     * バージョン名を分解.
     *
     * @param version            バージョン名
     * @param isCurrentVersion アプリ現在インストールのバージョンかどうか
     * @return 分解バージョン数字配列
     */
    private int[] divideThreeVersion(String version, boolean isCurrentVersion) {

        // Unfilled slots stay 0, so "2.1" becomes {2,1,0}.
        int[] convertedVersion = new int[3];

        try {
            // version_xxxのxxx項目は数字ではないので、ここでは除去して正常なバージョン名で比較を行う。
            version = version.replaceAll("[a-zA-Z_]", "");
            String[] split = version.split("\\.");
            // 現在のバージョン名の形式が不正である場合、全て0のまま返す
            if (isCurrentVersion && split.length > 3) {
                return convertedVersion;
            }
            // A required version with more than three parts writes past index 2 and throws
            // ArrayIndexOutOfBoundsException, which is caught below and turned into null.
            for (int i = 0; i < split.length; i++) {
                convertedVersion[i] = Integer.parseInt(split[i]);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "divideThreeVersion 強制アップデート処理で例外が発生しました。", e);
            // A required version that fails gives null so the caller skips the check. An installed
            // version that fails keeps the parts parsed so far: "1..2" splits to ["1","","2"],
            // parseInt("") throws, and the result is {1,0,0}.
            if (!isCurrentVersion) {
                return null;
            }
        }

        return convertedVersion;
    }

    /**
     * 強制アップデートが必要かどうかの判定.
     *
     * @param currentVersion  バージョン名
     * @param requiredVersion 必須バージョン名
     * @return true:強制アップデート、false:強制アップデートは不要
     */
    private boolean forceUpdateNeeded(final int[] currentVersion, final int[] requiredVersion) {
        //インストール済みはAPIの指定バージョンより小さい場合のみ、アップデートが必要
        if (currentVersion[0] != requiredVersion[0]) {
            // Compares major, then minor, then patch; the first part that differs decides, and
            // equal versions return false. Both arrays need at least three elements, which
            // divideThreeVersion's arrays always have.
            if (currentVersion[0] < requiredVersion[0]) {
                return true;
            } else {
                return false;
            }
        }

        if (currentVersion[1] != requiredVersion[1]) {
            if (currentVersion[1] < requiredVersion[1]) {
                return true;
            } else {
                return false;
            }
        }

        if (currentVersion[2] < requiredVersion[2]) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }


    /**
     * Throws NullPointerException before onCreate has set instance.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * Sets up AppsFlyer with the key from resources, starts it, and registers a conversion
     * listener. The listener copies clickid, media_source and campaign into Repro string profile
     * attributes; other keys are only logged.
     */
    public static void setAppsFlyer() {

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (Object attrName : conversionData.keySet()) {
                    // The null default keeps a missing value as null instead of the text "null".
                    String attrValue = Objects.toString(conversionData.get(attrName), null);
                    Log.d(APPSFLYER_LOG_TAG, "attribute: " + attrName + " = " + attrValue);
                    if (attrName.equals("clickid")) {
                        Repro.setStringUserProfile("AppsFlyer: clickid", attrValue);
                    } else if (attrName.equals("media_source")) {
                        Repro.setStringUserProfile("AppsFlyer: media_source", attrValue);
                    } else if (attrName.equals("campaign")) {
                        Repro.setStringUserProfile("AppsFlyer: campaign", attrValue);
                    }
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(APPSFLYER_LOG_TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                // no additional handling required
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(APPSFLYER_LOG_TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // init comes before start; the same listener is passed to init and registered again
        // afterwards.
        AppsFlyerLib.getInstance().init(ResourceUtil.getString(R.string.apps_flyer_key), conversionListener, getContext());
        AppsFlyerLib.getInstance().start(PSAApp.getInstance());
        AppsFlyerLib.getInstance().registerConversionListener(PSAApp.getInstance(), conversionListener);
    }

}
