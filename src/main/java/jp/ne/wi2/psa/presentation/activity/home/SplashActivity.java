/*
 * Launch screen that decides where the app goes at startup. onCreate first records a version
 * marker. If the stored ACCOUNT_STATUS is not "2", "3" or "4" and the launching intent is a VIEW
 * deep link, it hands off to one of three login screens. Otherwise it branches on the stored
 * DEVICE_ID. With no device id, it requests one, retrying up to ten attempts, and then opens
 * TopActivity. With a device id, it may send updated device data, then fetches account info in
 * checkClientStatus and routes to TopActivity, HomeActivity or RegistActivity by the returned
 * status. Default SharedPreferences is the state shared across these steps, network results arrive
 * through MainThreadCallback, and moves to TopActivity and HomeActivity are posted with a
 * SPLASH_TIME delay.
 */
package jp.ne.wi2.psa.presentation.activity.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.repro.android.Repro;

import java.util.ArrayList;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.background.receiver.BootBroadcastReceiver;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.consts.RUserProfile;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.AppsFlyerHelper;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.NetworkUtil;
import jp.ne.wi2.psa.common.util.PermissionUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.presentation.activity.base.BaseActivity;
import jp.ne.wi2.psa.presentation.activity.login.GakuninLoginActivity;
import jp.ne.wi2.psa.presentation.activity.login.LoginActivity;
import jp.ne.wi2.psa.presentation.activity.login.PartnerLoginActivity;
import jp.ne.wi2.psa.presentation.activity.regist.RegistActivity;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccessTokenDto;
import jp.ne.wi2.psa.service.facade.dto.regist.DeviceDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.AccessTokenVo;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.view.CustomAlertDialog;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    /**
     * Delay in milliseconds that moveTop and moveHome wait before starting the next screen.
     */
    private static final int SPLASH_TIME = 500; //スプラッシュ画面の表示時間

    /**
     * Used as the log tag and also sent to RegistActivity as the "KEYWORD" extra in
     * checkClientStatus.
     */
    private String TAG = "SplashActivity";

    /**
     * Remaining attempts for createDeviceId. Each call decrements it first, so starting at 10 the
     * API is requested at most ten times per activity instance, and the eleventh call shows a
     * finish dialog instead.
     */
    private int createDeviceIdTryCount = 10;

    /**
     * Holds the most recently shown dialog so onDestroy can dismiss it; each new dialog overwrites
     * the reference.
     */
    private AlertDialog customAlertDialog;

    /**
     * Set only on a launch with a stored device id. onResume tracks APP_LAUNCH while it is true
     * and then clears it, so later resumes of the same instance do not track again.
     */
    private boolean appLaunchFlg = false;

    /**
     * Copied from the "REBOOT_APP" intent extra and forwarded unchanged to HomeActivity by
     * moveHome.
     */
    private boolean isBootForLocalPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //スプラッシュをセット
        setContentView(R.layout.activity_splash);
        // Runs before any branch, so the marker is written even when a deep link hands off to a
        // login screen.
        appVersionCheck();
        // Each of the three checks may start a login activity and finish this one. Returning here
        // keeps the device-id and status flow, and startServices at the end, from also running for
        // that launch.
        if (auIdLoginIfNeeded()) {
            return;
        }

        if (econnectLoginIfNeeded()) {
            return;
        }
        if (gakuninLoginIfNeeded()) {
            return;
        }

        //初回起動時の処理を分岐
        if (checkFirstStartUp()) {
            ReproHelper.shared().track(REvent.Main.APP_FIRST_LAUNCH);
            //初回起動処理
            createDeviceId();
            //Analytics用
            AppsFlyerHelper.trackEventForFirstBoot(PSAApp.getContext());

        } else { //初回起動済みの場合
            //アプリ起動時のイベントを登録
            appLaunchFlg = true;
            // Extras are null when the launching intent carries none; isBootForLocalPush then
            // stays false.
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("REBOOT_APP")) {
                isBootForLocalPush = extras.getBoolean("REBOOT_APP");
            }

            ReproHelper.shared().track(REvent.Main.APP_LAUNCH);

            AppsFlyerHelper.trackEventForBoot(PSAApp.getContext());

            // On this branch DEVICE_ID is known to be non-blank, because checkFirstStartUp
            // returned false.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
            FirebaseCrashlytics.getInstance().setCustomKey("DeviceID", sp.getString("DEVICE_ID", ""));

            // 通信状態に応じて画面遷移を切り替える
            if(NetworkUtil.isConnectedNetwork()) {

                // The token request is asynchronous. All later steps, including checkClientStatus,
                // run from its completion listener, so onCreate returns before any routing
                // happens.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                String token = "";
                                // On a failed token task the token stays "" and the flow still
                                // continues with the device update and status check.
                                if (task.isSuccessful()) {
                                    token = task.getResult();
                                }
                                // DeviceDto.getLocationService derives the location setting from
                                // the coarse, fine and background location permission results.
                                String location = DeviceDto.getLocationService(
                                        PermissionUtil.checkCoarseLocationPermissions(
                                                getApplicationContext()),
                                        PermissionUtil.checkLocationPermissions(
                                                getApplicationContext()),
                                        PermissionUtil.checkBackgroundLocationPermissions(
                                                getApplicationContext()));
                                boolean isGpsEnable = DeviceUtil.isGpsEnabled();
                                boolean canReceivePush = DeviceUtil.areNotificationsEnabled();

                                final DeviceDto param = new DeviceDto(token, location,
                                        isGpsEnable, canReceivePush);
                                // Effectively final copy, so the anonymous callback below can
                                // capture it; token itself is reassigned above and cannot be
                                // captured.
                                String nowToken = token;
                                // checkAppUpdate either calls the update API with this callback or
                                // calls checkClientStatus itself. In the second case neither
                                // onSuccess nor onFail runs, and the device data is not saved
                                // here.
                                checkAppUpdate(param, new MainThreadCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        // Device data is saved only after the update succeeds.
                                        // Both success and failure continue to checkClientStatus,
                                        // so a failed update does not block launch.
                                        param.saveDeviceData(nowToken);
                                        checkClientStatus();
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                        Log.e(TAG, "failed update device");
                                        checkClientStatus();
                                    }
                                });

                            }
                        });
            } else {
                // Offline: checkClientStatus has its own offline branch that routes by the stored
                // ACCOUNT_STATUS.
                checkClientStatus();
            }

        }

        // Reached on every launch not handed to a login screen, first launch included, and before
        // any of the asynchronous callbacks above have finished.
        BootBroadcastReceiver.startServices(PSAApp.getContext(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // APP_LAUNCH is tracked here in addition to the call in onCreate whenever the flag is set.
        if(appLaunchFlg) {
            ReproHelper.shared().track(REvent.Main.APP_LAUNCH);
            appLaunchFlg = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        // 戻るボタンを無視
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * デバイスID発行のリクエストを送信
     */
    private void createDeviceId() {

        // Attempt budget check; once createDeviceIdTryCount reaches 0, the request is replaced by
        // a finish dialog.
        if (createDeviceIdTryCount > 0) {

            // Decremented before the request, so a retry started from the callback already sees
            // the reduced count.
            createDeviceIdTryCount--;
            Log.d(TAG, "check device id");

            // setAccessTokenParam fills the request. Its username is the value later saved as the
            // device id and reported to the analytics and crash libraries.
            final AccessTokenDto accessTokenIn = new AccessTokenDto();
            accessTokenIn.setAccessTokenParam();

            // API にリクエストする
            accessor = ApiAccessorImpl.getInstance();
            accessor.callCreateAccessTokenApi(accessTokenIn, new MainThreadCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                    final AccessTokenVo accessTokenVo = new AccessTokenVo(jsonObject);

                    String status = accessTokenVo.getResponse_code();
                    // Only "200" and "201" count as success. Every other code, as well as a
                    // transport failure, waits 1000 ms and calls createDeviceId again.
                    if (status.equals("200") ||
                            status.equals("201")) {
                        // The same username is passed to saveTokenData and registered as the
                        // customer or user id with AppsFlyer, Repro and Crashlytics.
                        accessTokenVo.saveTokenData(accessTokenIn.username);
                        AppsFlyerLib.getInstance().setCustomerUserId(accessTokenIn.username);
                        ReproHelper.shared().setUserProfileDeviceId(accessTokenIn.username);
                        FirebaseCrashlytics.getInstance().setCustomKey("DeviceID", accessTokenIn.username);
                        Log.d(TAG, "token:201");
                        Log.d(TAG, "save token");
                        // A successful first launch always goes to TopActivity; it never reaches
                        // checkClientStatus.
                        moveTop();
                    } else {
                        // The 403, 404 and other branches differ only in what they log; all three
                        // retry the same way.
                        if (status.equals("403")) {
                            //あきらめて、もう一回
                            Log.d(TAG, "token:403");
                            retryCreateDeviceId(1000L);
                        } else if (status.equals("404")) {
                            //あきらめて、もう一回
                            Log.d(TAG, "token:404");
                            retryCreateDeviceId(1000L);
                        } else {
                            //あきらめて、もう一回
                            Log.d(TAG, "token:" + status);
                            Log.d(TAG, "exception with:" + status);
                            retryCreateDeviceId(1000L);
                        }
                    }

                }

                @Override
                public void onFail(Exception e) {
                    Log.e(TAG, e.getMessage());
                    // A transport failure also consumes one attempt from createDeviceIdTryCount.
                    retryCreateDeviceId(1000L);
                }
            });
        } else {
            // After all attempts are used, a dialog built with connection_error is shown. It is
            // kept in customAlertDialog so onDestroy can dismiss it.
            customAlertDialog = CustomAlertDialog.createDefaultFinishDialog(this,
                    ResourceUtil.getString(R.string.connection_error));
            customAlertDialog.show();
        }


    }

    /**
     * Sleeps on the thread that delivered the callback for miliSecond, then calls createDeviceId
     * again. An interrupted sleep is only logged, and the retry still happens.
     */
    private void retryCreateDeviceId(long miliSecond){
        try {
            Thread.sleep(miliSecond);
        } catch (Exception e) {
            Log.d(TAG, e.getStackTrace().toString());
        }
        createDeviceId();
    }
    /**
     * new Handler() binds to the calling thread's Looper, so the Runnable runs on that thread
     * after SPLASH_TIME milliseconds.
     */
    private void moveTop() {
        //スプラッシュを解除して、トップ画面へ遷移
        Handler hdl = new Handler();
        hdl.postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "delayed");
                Intent intent = new Intent(SplashActivity.this, TopActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the existing task, so back from
                // TopActivity does not return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                //メイン画面へ遷移
                overridePendingTransition(R.anim.in_splash_to_main, 0);
                SplashActivity.this.finish();
            }
        }, SPLASH_TIME);
    }

    /**
     * auID認証からの起動であれば、ログイン画面を呼び出す。
     *
     * @return auIDログイン画面の呼び出しを行った場合にはtrue、その他の場合はfalseを返す。
     */
    private boolean auIdLoginIfNeeded() {
        // ログイン状態を確認
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // A missing ACCOUNT_STATUS is read as "0", which maps to -1 below.
        String currentAccountStatus = sp.getString("ACCOUNT_STATUS", "0");
        int accountStatusIndex;
        // "2", "3" and "4" map to 0 through 2 and return false, so no deep link is handled for
        // those statuses. "5" maps to 3 and, like any other value (for example "0" → -1), falls
        // through to the deep link check.
        switch (currentAccountStatus){
            case "2":
                accountStatusIndex = 0;
                break;
            case "3":
                accountStatusIndex = 1;
                break;
            case "4":
                accountStatusIndex = 2;
                break;
            case "5":
                accountStatusIndex = 3;
                break;
            default:
                accountStatusIndex =  -1;
                break;
        }
        switch (accountStatusIndex) {
            case 0:
            case 1:
            case 2:
                return false;
            default:
                break;
        }

        boolean result = false;
        Intent intent = getIntent();
        Uri uri = getIntent().getData();
        // Three conditions must hold: the action is ACTION_VIEW, the intent has data, and the URI
        // string contains the au-id-login scheme text anywhere.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && uri.toString().contains("jp.ne.wi2.gigazo://au-id-login")) {

            // login画面に遷移
            // jp.ne.wi2.gigazo://au-id-login?code=-----------code値-----------&state=-----------state値-----------
            // ----------------------------------------------------------
            // LoginActivity起動
            // ----------------------------------------------------------
            Intent loginIntent = new Intent(this, LoginActivity.class);
            // The state and code query parameters are forwarded as-is; getQueryParameter returns
            // null for a parameter the link does not carry.
            loginIntent.putExtra("isUrlScheme", true);
            loginIntent.putExtra("state", uri.getQueryParameter("state"));
            loginIntent.putExtra("code", uri.getQueryParameter("code"));

            // The login screen becomes the root of a fresh task, and this activity is finished
            // right after.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);  //遷移先を新しいタスクの先頭に設定
            startActivity(loginIntent);
            SplashActivity.this.finish();
            result = true;
        }
        return result;
    }


    private boolean econnectLoginIfNeeded() {
        // ログイン状態を確認
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        // Uses the same status gate as auIdLoginIfNeeded: only "2", "3" and "4" skip the deep link
        // check.
        String currentAccountStatus = sp.getString("ACCOUNT_STATUS", "0");
        int accountStatusIndex;
        switch (currentAccountStatus){
            case "2":
                accountStatusIndex = 0;
                break;
            case "3":
                accountStatusIndex = 1;
                break;
            case "4":
                accountStatusIndex = 2;
                break;
            case "5":
                accountStatusIndex = 3;
                break;
            default:
                accountStatusIndex =  -1;
                break;
        }
        switch (accountStatusIndex){
            case 0:
            case 1:
            case 2:
                return false;
            default:
                break;
        }
        boolean result = false;
        // ---------------------------------
        Intent intent = getIntent();
        Uri uri = getIntent().getData();
        String action = intent.getAction();
        Log.d(TAG, "ACTION : " + action);

        // Any VIEW URI whose string contains "econnect-login" matches, regardless of scheme or
        // position.
        if (Intent.ACTION_VIEW.equals(action)) {
            Log.d(TAG, "uri : " + uri);
            // login画面に遷移
            if (uri != null && uri.toString().contains("econnect-login")) {
                Log.d(TAG, "state : " + uri.getQueryParameter("state"));
                // ----------------------------------------------------------
                // PartnerLoginActivity起動
                // ----------------------------------------------------------
                Intent loginIntent = new Intent(this, PartnerLoginActivity.class);
                loginIntent.putExtra("isUrlScheme", true);
                // Only the state parameter is forwarded to PartnerLoginActivity.
                loginIntent.putExtra("state", uri.getQueryParameter("state"));

                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);  //遷移先を新しいタスクの先頭に設定
                startActivity(loginIntent);
                SplashActivity.this.finish();
                result = true;
            }
        }
        return result;
    }

    /**
     * Uses the same status gate as the other two login checks, and is tried only after both of
     * them returned false.
     */
    private boolean gakuninLoginIfNeeded() {
        // ログイン状態を確認
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        String currentAccountStatus = sp.getString("ACCOUNT_STATUS", "0");
        int accountStatusIndex;
        switch (currentAccountStatus) {
            case "2":
                accountStatusIndex = 0;
                break;
            case "3":
                accountStatusIndex = 1;
                break;
            case "4":
                accountStatusIndex = 2;
                break;
            case "5":
                accountStatusIndex = 3;
                break;
            default:
                accountStatusIndex = -1;
                break;
        }
        switch (accountStatusIndex) {
            case 0:
            case 1:
            case 2:
                return false;
            default:
                break;
        }
        boolean result = false;
        // ---------------------------------
        Intent intent = getIntent();
        Uri uri = getIntent().getData();
        String action = intent.getAction();
        Log.d(TAG, "ACTION : " + action);

        if (Intent.ACTION_VIEW.equals(action)) {
            Log.d(TAG, "uri : " + uri);
            // login画面に遷移
            if (uri != null && uri.toString().contains("gakunin-login")) {
                // ----------------------------------------------------------
                // GakuninLoginActivity起動
                // ----------------------------------------------------------
                Intent loginIntent = new Intent(this, GakuninLoginActivity.class);
                loginIntent.putExtra("isUrlScheme", true);
                // The token query parameter is sent as the "token" extra, or null when absent.
                loginIntent.putExtra("token", uri.getQueryParameter("token"));
                loginIntent.putExtra("state", uri.getQueryParameter("code"));

                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);  //遷移先を新しいタスクの先頭に設定
                startActivity(loginIntent);
                SplashActivity.this.finish();
                result = true;
            }
        }
        return result;
    }

    /**
     * checkProfile(true) is called before the delayed navigation is scheduled, so it runs during
     * the splash delay.
     */
    private void moveHome() {
        checkProfile(true);

        // Local copy, so the Runnable captures the value as it was when moveHome was called.
        boolean bootForLocalPush = isBootForLocalPush;
        //スプラッシュを解除して、ホーム画面へ遷移
        Handler hdl = new Handler();
        hdl.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                intent.putExtra("REBOOT_APP", bootForLocalPush);

                // The launching URI is compared by exact string equality. For example, the home
                // link selects tab 1, area selects 0 and menu selects 2, and the wifi-area-option
                // link sets a flag instead of a tab. Any other URI adds no extra.
                Uri internalURL = SplashActivity.this.getIntent().getData();
                if(internalURL != null) {
                    Log.d("moveInternalURL", "internalURL = " + internalURL.toString());
                    switch (internalURL.toString()){
                        case "jp.ne.wi2.gigazo://home":
                            intent.putExtra("selectedTab", 1);
                            break;
                        case "jp.ne.wi2.gigazo://area":
                            intent.putExtra("selectedTab", 0);
                            break;
                        case "jp.ne.wi2.gigazo://menu":
                            intent.putExtra("selectedTab", 2);
                            break;
                        case "jp.ne.wi2.gigazo://wifi-area-option":
                            intent.putExtra("KEY_IS_WIFI_AREA_OPTION_URL_SCHEME", true);
                            break;
                    }
                    // The task-clearing flags are set only when the launch carried a data URI; a
                    // plain launch opens HomeActivity within the current task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                startActivity(intent);
                //メイン画面へ遷移
                SplashActivity.this.finish();
                // The custom enter animation is applied right after startActivity and finish.
                overridePendingTransition(R.anim.in_normal_up, 0);
            }
        }, SPLASH_TIME);
    }

    /**
     * Returns true when DEVICE_ID is absent or blank, as judged by StringUtil.isBlank.
     */
    private Boolean checkFirstStartUp() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());
        //デバイスIDがデフォルトのまま（＝はじめましてユーザ）の場合、初回起動処理へ
        if (StringUtil.isBlank(sharedPreferences.getString("DEVICE_ID", ""))) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * Compares seven device fields with their stored values. A missing stored value reads as null,
     * and equals(null) is false, so the first run after a clear always sends the update. Note that
     * device_id is compared against the APPLICATION_ID key.
     */
    private void checkAppUpdate(DeviceDto dto, MainThreadCallback callback) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());

        // 保存済みの端末情報と異なる項目があれば端末情報を更新
        if (!dto.device_id.equals(sharedPreferences.getString("APPLICATION_ID", null))
                || !dto.os_type.equals(sharedPreferences.getString("OS_TYPE", null))
                || !dto.os_version.equals(sharedPreferences.getString("OS_VERSION", null))
                || !dto.model.equals(sharedPreferences.getString("MODEL", null))
                || !dto.app_version.equals(sharedPreferences.getString("APP_VERSION", null))
                || !dto.app_version_internal.equals(sharedPreferences.getString("APP_VERSION_INTERNAL", null))
                || !dto.build_version.equals(sharedPreferences.getString("BUILD_VERSION", null))) {

            ApiAccessorImpl.getInstance().callUpdateDeviceApi(dto, callback);
        } else {
            // 変更がなければ飛ばす
            checkClientStatus();
        }
    }

    /**
     * Unlike the login gates, this mapping has no case for "5", so "5" counts as not authenticated
     * here.
     */
    private void checkClientStatus() {

        // ステータスの確認

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // ここで、loginしているかを判断するため、
        String currentAccountStatus = sharedPreferences.getString("ACCOUNT_STATUS", "0");
        int accountStatusIndex;
        switch (currentAccountStatus){
            case "2":
                accountStatusIndex = 0;
                break;
            case "3":
                accountStatusIndex = 1;
                break;
            case "4":
                accountStatusIndex = 2;
                break;
            default:
                accountStatusIndex =  -1;
                break;
        }
        switch (accountStatusIndex){
            case 0:
            case 1:
            case 2:
                // 認証済みのステータスであればWi-Fiを再接続する
                WifiManager wifiManager =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.reconnect();
                break;
            default:
                break;
        }
        Log.d(TAG, "check client status");
        // Names of the account fields requested from the server; AccountStatusDto is built from
        // this list.
        ArrayList<String> prms = new ArrayList<>();
        prms.add("status"); // ステータス
        prms.add("del_flg"); // 削除フラグ
        prms.add("payment_type"); // 決済タイプ
        prms.add("user_id"); // ユーザーID
        prms.add("menu_id"); // メニューID
        prms.add("email"); // メールアドレス
        prms.add("birthday"); // 生年月日
        prms.add("gender"); // 性別
        prms.add("permission");
        prms.add("cancellation");
        prms.add("plan_name"); // プラン名
        prms.add("period"); // プラン利用期限
        prms.add("agreement_info");
        prms.add("is_password"); // パスワード設定済み判定
        prms.add("macaddress_regist_max");

        final AccountStatusDto outDto = new AccountStatusDto(prms);

        // ネットワーク接続がある場合は通信を発行
        if (NetworkUtil.isConnectedNetwork()) {

            final Activity activity = this;
            ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
            apiAccessor.callGetAccountInfoApi(outDto, new MainThreadCallback() {

                // サーバと通信できた場合
                @Override
                public void onSuccess(JSONObject jsonObject) {

                    ClientStatusVo accVo = new ClientStatusVo(jsonObject);
                    String status = accVo.getStatus_code();
                    // Any code other than 200/201, 404 or 500 falls to the final else branch and
                    // goes to TopActivity.
                    if (status.equals("200") ||
                            status.equals("201")) {
                        Log.d(TAG, "client_status : " + accVo.getAccount_status());
                        // A nonzero del_flg wipes all default preferences and restarts device id
                        // creation as on a first launch. Returning skips the routing and the Repro
                        // profile updates below.
                        if (accVo.getDel_flg() != 0) {
                            PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit().clear().apply();
                            createDeviceId();
                            return;
                        }
                        // アカウントステータスを判定して次画面へ振り分け
                        switch (accVo.getAccount_status()) {
                            case "0":
                            case "1":
                                moveTop();
                                break;
                            case "2":
                            case "3":
                            case "4":
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // FREE_MEMBER is true only for "3" and is rewritten as false for
                                // "2" and "4".
                                if (accVo.getAccount_status().equals("3")){
                                    // 無料会員からスタートしたユーザ
                                    editor.putBoolean("FREE_MEMBER", true);
                                } else {
                                    // それ以外はすべて当てはまらない
                                    editor.putBoolean("FREE_MEMBER", false);
                                }
                                // commit writes synchronously, so the flag is stored before
                                // saveAccount and the preference reads below.
                                editor.commit();
                                // マスターから取得したレスポンスを保存
                                accVo.saveAccount();
                                // These values are read from preferences after saveAccount.
                                // Defaults are "" for the user id and 0 for the service id and
                                // plan type when the keys are absent.
                                FirebaseCrashlytics.getInstance().setUserId(sharedPreferences.getString("ACCOUNT_USER_ID", ""));
                                FirebaseCrashlytics.getInstance().setCustomKey("ServiceID",String.valueOf(sharedPreferences.getInt("SERVICE_ID", 0)));
                                FirebaseCrashlytics.getInstance().setCustomKey("UserID",sharedPreferences.getString("ACCOUNT_USER_ID", ""));
                                FirebaseCrashlytics.getInstance().setCustomKey("PlanType",String.valueOf(sharedPreferences.getInt("PLAN_TYPE", 0)));
                                moveHome();
                                break;
                            case "5":
                                // Registration starts at once, without SPLASH_TIME and without the
                                // task-clearing flags, and this activity is finished.
                                Intent intent = new Intent(SplashActivity.this, RegistActivity.class);
                                intent.putExtra("KEYWORD", SplashActivity.this.TAG);
                                startActivity(intent);
                                //メイン画面へ遷移
                                SplashActivity.this.finish();
                                overridePendingTransition(R.anim.in_normal_up, 0);
                                break;
                            default: // デフォルトはトップ
                                moveTop();
                                break;
                        }

                        // Runs for every status in the 200/201 branch except del_flg. moveTop and
                        // moveHome only post delayed work, so these profile updates happen before
                        // the next screen opens.
                        Repro.setUserID(accVo.getUser_id());
                        ReproHelper.shared().setUserProfile(RUserProfile.Keys.USER_ID, accVo.getUser_id());
                        ReproHelper.shared().setUserProfileUserStatus(accVo.getAccount_status());
                        ReproHelper.shared().setUserProfile(RUserProfile.Keys.BIRTHDAY, accVo.getBirthday());
                        ReproHelper.shared().setUserProfileGender(accVo.getGender());
                        ReproHelper.shared().setUserProfileDeviceId(AccountUtil.getDeviceId());
                        ReproHelper.shared().setUserProfile(RUserProfile.Keys.PLAN_TYPE, accVo.getPlan_type());
                        ReproHelper.shared().setUserProfile(RUserProfile.Keys.PRODUCT_ID, accVo.getMenu_id());
                        ReproHelper.shared().setUserProfile(RUserProfile.Keys.SERVICE_ID, accVo.getService_id());

                    } else if (status.equals("404")) {
                        //　トークンが存在しない→作り直し
                        Log.w(TAG, "account info: 404");
                        // 404 with no stored RegistEmailAddress clears all preferences and creates
                        // a new device id. With an address stored, it only goes to TopActivity.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                        if (StringUtil.isBlank(sharedPreferences.getString("RegistEmailAddress", ""))) {
                            PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit().clear().apply();
                            createDeviceId();
                        } else {
                            moveTop();
                        }
                    } else if (status.equals("500")) {
                        // Server error: a finish dialog with connection_error and
                        // confirm_connection is shown, and no navigation happens.
                        Log.w(TAG, "account info: 500");
                        customAlertDialog = CustomAlertDialog.createDefaultFinishDialog(activity,
                                ResourceUtil.getString(R.string.connection_error),
                                ResourceUtil.getString(R.string.confirm_connection));
                        customAlertDialog.show();
                    } else {
                        Log.e(TAG, "account info:" + status);
                        // その他の場合は、トップにいく
                        moveTop();
                    }

                }

                //サーバと通信できなかった場合
                @Override
                public void onFail(Exception e) {

                    // On transport failure it falls back to the stored status, using the same
                    // mapping as above. Authenticated statuses still go home; all others get the
                    // finish dialog.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                    // ここで、loginしているかを判断するため、
                    String currentAccountStatus = sharedPreferences.getString("ACCOUNT_STATUS", "0");
                    int accountStatusIndex;
                    switch (currentAccountStatus){
                        case "2":
                            accountStatusIndex = 0;
                            break;
                        case "3":
                            accountStatusIndex = 1;
                            break;
                        case "4":
                            accountStatusIndex = 2;
                            break;
                        default:
                            accountStatusIndex =  -1;
                            break;
                    }
                    switch (accountStatusIndex){
                        case 0:
                        case 1:
                        case 2:
                            // 認証済みの場合はそのままホームへ
                            moveHome();
                            break;
                        default:

                            customAlertDialog = CustomAlertDialog.createDefaultFinishDialog(SplashActivity.this,
                                    ResourceUtil.getString(R.string.connection_error),
                                    ResourceUtil.getString(R.string.confirm_connection));
                            customAlertDialog.show();
                    }
                }
            });
        } else {
            // ログイン済みの場合、ステータスを判定して次画面へ振り分け
            // ここで、loginしているかを判断するため、
            currentAccountStatus = sharedPreferences.getString("ACCOUNT_STATUS", "0");
            switch (currentAccountStatus){
                case "2":
                    accountStatusIndex = 0;
                    break;
                case "3":
                    accountStatusIndex = 1;
                    break;
                case "4":
                    accountStatusIndex = 2;
                    break;
                default:
                    accountStatusIndex =  -1;
                    break;
            }
            // Offline routing matches the onFail fallback: statuses "2", "3" and "4" go home, and
            // everything else shows the finish dialog.
            switch (accountStatusIndex){
                case 0:
                case 1:
                case 2:
                    // 認証済みの場合はそのままホームへ
                    moveHome();
                    break;
                default:
                    customAlertDialog = CustomAlertDialog.createDefaultFinishDialog(this,
                            ResourceUtil.getString(R.string.connection_error),
                            ResourceUtil.getString(R.string.confirm_connection));
                    customAlertDialog.show();
            }
        }

    }
    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a dialog that is still showing from outliving
        // the activity window it belongs to.
        if (customAlertDialog != null) {
            customAlertDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Writes the literal into APP_VERSION_CHECK whenever the stored value differs, including the
     * first run when it reads as "". Once stored, later calls change nothing. Nothing in this
     * class reads the key back.
     */
    private void appVersionCheck() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        String version = sharedPreferences.getString("APP_VERSION_CHECK", "");
        String prev_version = "1.15.5";
        if (!version.equals(prev_version)) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putString("APP_VERSION_CHECK", prev_version);
            ed.apply();
        }

    }
}
