/*
 * Waits for the partner's browser login to return with a state token, then sends the token to the
 * eConnect login API. partnerLogin reads isUrlScheme and econnectState from the current intent,
 * and it runs both in onCreate and on each new intent. A 200 continues into the inherited
 * callGetAccountInfoApi. A 405 stores the token in the default SharedPreferences and opens the
 * terms screen; an OK result from that screen reads the token back and calls the registration API.
 * A progress dialog goes up before each API call and is dismissed on every outcome except 200,
 * where the account-info step takes over.
 */
package jp.ne.wi2.psa.presentation.activity.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.Consts;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.base.BaseLoginActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.psa.presentation.activity.regist.TermsOfServiceActivity;
import jp.ne.wi2.psa.service.facade.dto.regist.EconnectLoginDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;

import org.json.JSONObject;

/**
 * 業務提携（eConnect）ログイン画面
 *
 * Opened from the login screen, its button sends the user to the partner's login page. The
 * partner returns through jp.ne.wi2.gigazo://econnect-login?state=..., which SplashActivity turns
 * into this screen with the "isUrlScheme" and "state" extras; the state then logs in, or, for a
 * partner user without an account yet, registers one after the terms are agreed.
 */
public class PartnerLoginActivity extends BaseLoginActivity {
    private String LOG_TAG = "PartnerLoginActivity";

    /**
     * True only when the current intent carries isUrlScheme=true. The back button uses it to
     * choose between restarting Top and simply finishing.
     */
    private boolean isUrlScheme = false;
    /**
     * The partner's state token from the current intent; null when the extra is absent. It is
     * saved across recreation and copied into preferences for the registration step.
     */
    private String econnectState = null;

    /**
     * Registered as a field initializer because an androidx result launcher must be registered
     * before the activity reaches STARTED; registering it later, for example in a click handler,
     * would throw.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
        // Only agreeing to the terms goes on to registration.
        if (result.getResultCode() == RESULT_OK) {
            final SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
            // Reads the token written by showTermsOfService. If the key is missing, the empty
            // default goes to the registration API unchanged.
            String state = pref.getString("ECONNECT_STATE", "");
            // callEconnectRegistApi dismisses this dialog on every outcome except 200.
            CustomProgressDialog.show(this);
            callEconnectRegistApi(state);
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The saved extras replace the launch intent, so partnerLogin() sees the same state.
            setIntent(new Intent().putExtras(savedInstanceState));
        }

        setContentView(R.layout.activity_login_partner);

        PSAApp.topActivityList.add(this);

        View headerLayout = findViewById(R.id.partner_login_header);
        ((TextView) headerLayout.findViewById(R.id.header_title)).setText(R.string.partner_login_header);

        // 戻るボタン
        headerLayout.findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // Opened through the URL scheme there is no login screen underneath.
                if (isUrlScheme) {
                    // backActivity clears the whole task and starts Top, because nothing else sits
                    // below this screen to return to.
                    backActivity();
                } else {
                    ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_BACK_BUTTON);
                    finish();
                    overridePendingTransition(R.anim.in_login_back, R.anim.out_login_back);
                }
            }
        });

        // 「eConnect」ログインボタン
        findViewById(R.id.login_from_econnect).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                startEconnectLogin();
            }
        });

        ReproHelper.shared().track(REvent.Login.SCREEN_LOGIN_PARTNER);

        // Does nothing unless the intent has isUrlScheme set, so opening the screen from the login
        // screen only shows the button.
        partnerLogin();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the launch intent, and partnerLogin
        // would re-read the old state instead of the new one.
        setIntent(intent);
        partnerLogin();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the intent extra names, so onCreate's putExtras(savedInstanceState) lets
        // partnerLogin read them back. A recreated screen therefore repeats the login call with
        // the same token.
        outState.putBoolean("isUrlScheme", isUrlScheme);
        outState.putString("state", econnectState);
    }

    /**
     * Topに戻る
     */
    private void backActivity() {
        Intent intent = new Intent(this, TopActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, this one included,
        // before Top starts; finish() is called as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the partner's login page in the browser.
     */
    private void startEconnectLogin() {
        ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_ECONNECT);

        try {
            Uri uri = Uri.parse(getString(R.string.url_econnect_login));
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // With no app able to open the URL, the failure is only logged and the user sees no
            // message.
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * ログイン処理（URLスキーム経由の場合のみ）
     */
    private void partnerLogin() {
        Intent intent = getIntent();

        // Both values are re-read on every call, so an intent without these extras resets
        // isUrlScheme to false and econnectState to null.
        isUrlScheme = intent.getBooleanExtra("isUrlScheme", false);
        econnectState = intent.getStringExtra("state");

        if (isUrlScheme) {
            CustomProgressDialog.show(this);

            // A missing or empty token makes no API call. The dialog just shown is dismissed at
            // once and a retry message is shown instead.
            if (econnectState == null || econnectState.isEmpty()) {
                CustomProgressDialog.dismissDialog();
                mCustomAlertDialog = CustomAlertDialog.createDefaultDialog(this,
                        ResourceUtil.getString(R.string.error_connection_retry_after_while));
                mCustomAlertDialog.show();
            } else {
                callEconnectLoginApi(econnectState);
            }
        }
    }

    /**
     * eConnectログインAPI呼び出し
     */
    private void callEconnectLoginApi(String state) {
        EconnectLoginDto dto = new EconnectLoginDto();
        dto.state = state;

        ApiAccessorImpl.getInstance().callEconnectLoginApi(dto, new MainThreadCallback() {
            @Override
            public void onFail(Exception exception) {
                Log.d(LOG_TAG, "Econnect Login Fail");
                CustomProgressDialog.dismissDialog();
                showErrorDialog(R.string.error_server3);
            }

            @Override
            public void onSuccess(JSONObject json) {
                // JsonUtil.getString can yield null, and switching on a null String throws.
                // Mapping null to "" sends it to the default branch, which shows the server error.
                String resultCode = JsonUtil.getString(json, "response_code");
                Log.d(LOG_TAG, "Econnect Login response_code:" + resultCode);

                switch (resultCode == null ? "" : resultCode) {
                    case "200":
                        // The progress dialog stays up; callGetAccountInfoApi continues the login.
                        callGetAccountInfoApi();
                        break;
                    // All three codes give the same invalid-credentials message.
                    case "400":
                    case "401":
                    case "404":
                        CustomProgressDialog.dismissDialog();
                        showErrorDialog(R.string.invalid_user_password);
                        break;
                    case "402":
                        CustomProgressDialog.dismissDialog();
                        showErrorDialog(R.string.error_session_expired);
                        break;
                    case "405":
                        // 利用規約同意（アカウント未登録）
                        CustomProgressDialog.dismissDialog();
                        // 405 is the only code that leads to registration, and only this login
                        // callback handles it.
                        showTermsOfService();
                        break;
                    case "412":
                        // 端末登録制限
                        CustomProgressDialog.dismissDialog();
                        showErrorDialog(R.string.failed_limit_device_registration);
                        break;
                    default:
                        CustomProgressDialog.dismissDialog();
                        showErrorDialog(R.string.error_server3);
                        break;
                }
            }
        });
    }

    /**
     * eConnect登録API呼び出し
     */
    private void callEconnectRegistApi(String state) {
        EconnectLoginDto dto = new EconnectLoginDto();
        dto.state = state;

        ApiAccessorImpl.getInstance().callEconnectRegistApi(dto, new MainThreadCallback() {
            @Override
            public void onFail(Exception exception) {
                Log.d(LOG_TAG, "Econnect regist Fail");
                CustomProgressDialog.dismissDialog();
                showErrorDialog(R.string.error_server3);
            }

            @Override
            public void onSuccess(JSONObject json) {
                String code = JsonUtil.getString(json, "response_code");
                Log.d(LOG_TAG, "Econnect regist response_code:" + code);

                // The registration API has no 404 or 405 branch here. Those codes fall to default
                // and show the server error, for example a 405 after agreeing to the terms.
                switch (code == null ? "" : code) {
                    case "200":
                        // 登録成功
                        callGetAccountInfoApi();
                        break;
                    case "400":
                    case "401":
                        CustomProgressDialog.dismissDialog();
                        showErrorDialog(R.string.invalid_user_password);
                        break;
                    case "402":
                        CustomProgressDialog.dismissDialog();
                        showErrorDialog(R.string.error_session_expired);
                        break;
                    case "412":
                        CustomProgressDialog.dismissDialog();
                        showErrorDialog(R.string.failed_limit_device_registration);
                        break;
                    default:
                        CustomProgressDialog.dismissDialog();
                        showErrorDialog(R.string.error_server3);
                        break;
                }
            }
        });
    }

    private void showErrorDialog(int messageId) {
        // API callbacks can arrive after the screen has closed. Attaching a dialog to a finishing
        // or destroyed activity fails, so the message is dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(messageId)).show();
    }

    /**
     * 利用規約処理
     */
    private void showTermsOfService() {
        final SharedPreferences pref =
            PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        final SharedPreferences.Editor edit = pref.edit();
        // The eConnect service id makes the terms screen show the eConnect terms.
        edit.putInt("SERVICE_ID", Consts.ServiceId.ECONNECT);
        // RegistActivity reads this key, falling back to 1 when it is unset, and sends it as
        // request_pay both in the card URL and to the purchasable API.
        edit.putInt("REQUEST_PAY", 11);
        edit.putBoolean("IMMEDIATE_BILLING", false);
        // Read back by the result callback and sent to the registration API.
        edit.putString("ECONNECT_STATE", econnectState);
        // commit writes synchronously, so the values are stored before the terms screen starts and
        // before the result callback reads ECONNECT_STATE.
        edit.commit();

        Intent intent = new Intent(getApplicationContext(), TermsOfServiceActivity.class);
        // false: the terms screen returns its result here instead of moving on.
        intent.putExtra("KEY_MOVE_LOGIN_VIEW", false);

        activityResultLauncher.launch(intent);
        // Called after launch so the transition to the terms screen uses these animations.
        overridePendingTransition(R.anim.in_tutorial_to_login, R.anim.out_tutorial_to_login);
    }
}
