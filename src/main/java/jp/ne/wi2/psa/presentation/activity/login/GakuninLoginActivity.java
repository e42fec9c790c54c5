/*
 * Completes a Gakunin login that arrives as an intent carrying "isUrlScheme", "token" and "state"
 * extras. onCreate and every onNewIntent call gakuninLogin, which reads those extras into the
 * fields and calls the login API only when the flag is set, the token is present and the state is
 * "200". The login API's response code leads to an account info fetch, an error dialog, the terms
 * of service screen, or the mypage login page. For the terms path, the token is stored in default
 * shared preferences under "GAKUNIN_TOKEN", and when TermsOfServiceActivity returns RESULT_OK it
 * is read back and sent to the registration API. On recreation, the saved fields are put back into
 * the intent so that the login runs again.
 */
package jp.ne.wi2.psa.presentation.activity.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.Consts;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.base.BaseLoginActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.psa.presentation.activity.regist.TermsOfServiceActivity;
import jp.ne.wi2.psa.service.facade.dto.regist.GakuninLoginDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;

import org.json.JSONObject;

/**
 * 学認ログイン画面
 */
public class GakuninLoginActivity extends BaseLoginActivity {
    private String LOG_TAG = "GakuninLoginActivity";

    /**
     * Copied from the held intent by gakuninLogin; back navigation and whether login runs both
     * depend on it.
     */
    private boolean isUrlScheme = false;
    /**
     * The "" start value is replaced by getStringExtra in gakuninLogin, so this can become null
     * when the intent has no "token" extra.
     */
    private String gakuninToken = "";
    private String gakuninState = "";

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. Any
     * result other than RESULT_OK is ignored and nothing further happens.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
        if (result.getResultCode() == RESULT_OK) {
            final SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
            // Reads the token that showTermsOfService committed; if the key is missing, "" is
            // passed to the registration API.
            String token = pref.getString("GAKUNIN_TOKEN", "");
            callGakuninRegistApi(token);
        }
    });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The saved bundle stores its values under the same keys the launching intent uses, so
            // the gakuninLogin call below reads them as if they were fresh extras and calls the
            // login API again.
            setIntent(new Intent().putExtras(savedInstanceState));
        }

        setContentView(R.layout.activity_login_gakunin);

        PSAApp.topActivityList.add(this);

        // 戻るボタン
        findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // When the screen was opened from the URL scheme, back rebuilds the task with
                // TopActivity as its root; otherwise it logs the event and finishes with the login
                // back animation.
                if (isUrlScheme) {
                    backActivity();
                } else {
                    ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_BACK_BUTTON);
                    finish();
                    overridePendingTransition(R.anim.in_login_back, R.anim.out_login_back);
                }
            }
        });
        // 「大阪学認」ログインボタン
        findViewById(R.id.login_from_gakunin_osaka).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // 大阪学認ログイン
                startOsakaLogin();
            }
        });

        // 学認ログイン画面表示時
        ReproHelper.shared().track(REvent.Login.SCREEN_LOGIN_GAKUNIN);

        // Does nothing unless the intent's "isUrlScheme" extra is true, so a normal open only
        // shows the buttons.
        gakuninLogin();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the held intent so that the rerun login reads the new intent's token and state.
        setIntent(intent);
        // Each new intent runs the check again, so another callback while this screen is alive
        // starts a second login.
        gakuninLogin();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key names must match those read in gakuninLogin, because onCreate feeds this bundle back
        // through setIntent.
        outState.putBoolean("isUrlScheme", isUrlScheme);
        outState.putString("token", gakuninToken);
        outState.putString("state", gakuninState);
    }

    /**
     * Topに戻る
     */
    private void backActivity() {
        Intent intent = new Intent(this, TopActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
        // TopActivity becomes the only entry; finish then ends this instance as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * 大阪学認ログイン
     */
    private void startOsakaLogin() {
        ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_OSAKA);

        CustomProgressDialog.show(this);

        try {
            Uri uri = Uri.parse(getString(R.string.osaka_login_url));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Dismissed before startActivity, so when no app can handle the URL the catch only
            // logs and no progress dialog is left on screen.
            CustomProgressDialog.dismissDialog();
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            jp.ne.wi2.psa.common.log.Log.e(LOG_TAG, e.getMessage());
        }
    }


    /**
     * ログイン処理
     */
    private void gakuninLogin() {
        Intent intent = getIntent();

        // token,stateの取得
        isUrlScheme = intent.getBooleanExtra("isUrlScheme", false);
        // Returns null when the extra is missing; the null check below covers that case.
        gakuninToken = intent.getStringExtra("token");
        gakuninState = intent.getStringExtra("state");

        if (isUrlScheme) {
            CustomProgressDialog.show(this);

            // Example: token "abc" with state "200" calls the login API; a state of "401", a null
            // state (equals returns false) or a null token shows the scheme error instead.
            if (gakuninToken == null || !"200".equals(gakuninState)) {
                // 大阪学認ログインに失敗
                CustomProgressDialog.dismissDialog();
                // Kept in the field inherited from BaseLoginActivity rather than in a local
                // variable.
                mCustomAlertDialog = CustomAlertDialog.createDefaultDialog(this,
                        ResourceUtil.getString(R.string.error_gakunin_scheme));
                mCustomAlertDialog.show();
            } else {
                // 自動ログイン
                callGakuninLoginApi(gakuninToken);
            }
        }
    }

    /**
     * 学認ログインAPI呼び出し
     */
    private void callGakuninLoginApi(String token) {
        // The progress dialog shown in gakuninLogin stays open during this call; every branch
        // except "200" dismisses it, and "200" leaves it open while callGetAccountInfoApi runs.
        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
        GakuninLoginDto dto = new GakuninLoginDto();
        dto.token = token;

        // Logs a fixed message only, not the token value.
        jp.ne.wi2.psa.common.log.Log.d(LOG_TAG, "Gakunin Login token");

        accessor.callGakuninLoginApi(dto, new MainThreadCallback() {
            @Override
            public void onFail(Exception exception) {
                jp.ne.wi2.psa.common.log.Log.d(LOG_TAG, "Gakunin Login Fail");
                CustomProgressDialog.dismissDialog();
                CustomAlertDialog.createDefaultDialog(
                        GakuninLoginActivity.this,
                        ResourceUtil.getString(R.string.error_server3)).show();
            }

            @Override
            public void onSuccess(JSONObject json) {
                String resultCode = JsonUtil.getString(json, "response_code");
                jp.ne.wi2.psa.common.log.Log.d(LOG_TAG, "Gakunin Login response_code:" + resultCode);
                CustomAlertDialog customAlertDialog;

                // "400", "401" and "404" share the invalid credentials message, and "500" shares
                // the default branch with any code not listed.
                switch (resultCode) {
                    case "200":
                        callGetAccountInfoApi();
                        break;
                    case "400":
                    case "401":
                    case "404":
                        CustomProgressDialog.dismissDialog();
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(
                                GakuninLoginActivity.this,
                                ResourceUtil.getString(R.string.gakunin_invalid_user_password));
                        customAlertDialog.show();
                        break;
                    case "402":
                        CustomProgressDialog.dismissDialog();
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(
                                GakuninLoginActivity.this,
                                ResourceUtil.getString(R.string.error_session_expired));
                        customAlertDialog.show();
                        break;
                    case "405":
                        // 利用規約同意
                        CustomProgressDialog.dismissDialog();
                        // showTermsOfService saves gakuninToken so the registration step can reuse
                        // it after the user agrees.
                        showTermsOfService();
                        break;
                    case "412":
                        // 端末登録制限
                        CustomProgressDialog.dismissDialog();
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(
                            GakuninLoginActivity.this,
                            ResourceUtil.getString(R.string.gakunin_failed_limit_device_registration),
                            (dialogInterface, i) -> loadMypageUrl());
                        customAlertDialog.show();
                        break;
                    case "500":
                    default:
                        // その他エラー
                        CustomProgressDialog.dismissDialog();
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(
                            GakuninLoginActivity.this,
                            ResourceUtil.getString(R.string.error_server3));
                        customAlertDialog.show();
                        break;
                }
            }
        });
    }

    /**
     * 学認登録API呼び出し
     */
    private void callGakuninRegistApi(String token) {
        // Reached only from the activity result callback after the terms screen returns RESULT_OK.
        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
        GakuninLoginDto dto = new GakuninLoginDto();
        dto.token = token;

        accessor.callGakuninRegistApi(dto, new MainThreadCallback() {
            @Override
            public void onFail(Exception exception) {
                jp.ne.wi2.psa.common.log.Log.d(LOG_TAG, "Gakunin regist Fail");
                CustomProgressDialog.dismissDialog();
                CustomAlertDialog.createDefaultDialog(
                        GakuninLoginActivity.this,
                        ResourceUtil.getString(R.string.error_server3)).show();
            }

            @Override
            public void onSuccess(JSONObject json) {
                // Two steps: the string code is first mapped to 0–5, with -1 kept for any unlisted
                // code, and the number then picks the branch. Example: "401" becomes 2, which
                // shows the invalid credentials dialog; "412" becomes 4, "500" becomes 5 and "404"
                // stays -1, and all three fall to the default server error.
                int resultCode = -1;

                String code = JsonUtil.getString(json, "response_code");
                jp.ne.wi2.psa.common.log.Log.d(LOG_TAG, "Gakunin regist response_code:" + code);

                switch (code) {
                    case "200":
                        resultCode = 0;
                        break;
                    case "400":
                        resultCode = 1;
                        break;
                    case "401":
                        resultCode = 2;
                        break;
                    case "402":
                        resultCode = 3;
                        break;
                    case "412":
                        resultCode = 4;
                        break;
                    case "500":
                        resultCode = 5;
                        break;
                }

                switch (resultCode) {
                    case 0:
                        // 登録成功
                        callGetAccountInfoApi();
                        break;
                    case 1:
                    case 2:
                        // ユーザ名・パスワード不正
                        CustomProgressDialog.dismissDialog();
                        CustomAlertDialog.createDefaultDialog(
                                GakuninLoginActivity.this,
                                ResourceUtil.getString(R.string.gakunin_invalid_user_password)).show();
                        break;
                    case 3:
                        // セッション有効期限切れ
                        CustomProgressDialog.dismissDialog();
                        CustomAlertDialog.createDefaultDialog(
                                GakuninLoginActivity.this,
                                ResourceUtil.getString(R.string.error_session_expired)).show();
                        break;
                    default:
                        CustomProgressDialog.dismissDialog();
                        CustomAlertDialog.createDefaultDialog(
                                GakuninLoginActivity.this,
                                ResourceUtil.getString(R.string.error_server3)).show();
                }
            }
        });
    }

    /**
     * マイページのログインにURLに遷移する
     */
    private void loadMypageUrl() {
        try {
            Uri uri = Uri.parse(getString(R.string.url_mypage_login));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // As in startOsakaLogin, the dialog is dismissed before leaving, and a missing handler
            // is only logged.
            CustomProgressDialog.dismissDialog();
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            jp.ne.wi2.psa.common.log.Log.e(LOG_TAG, e.getMessage());
        }
    }


    /**
     * 利用規約処理
     */
    private void showTermsOfService() {
        final SharedPreferences pref =
            PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        final SharedPreferences.Editor edit = pref.edit();
        // commit() writes synchronously, so these values, including the token that the result
        // callback reads, are stored before the terms screen is launched.
        edit.putInt("SERVICE_ID", Consts.ServiceId.GAKUNIN);
        edit.putInt("REQUEST_PAY", 11);
        edit.putBoolean("IMMEDIATE_BILLING", false);
        edit.putString("GAKUNIN_TOKEN", gakuninToken);
        edit.commit();

        Intent intent = new Intent(getApplicationContext(), TermsOfServiceActivity.class);
        intent.putExtra("KEY_MOVE_LOGIN_VIEW", false);

        // The result comes back to the launcher callback registered at the field.
        activityResultLauncher.launch(intent);
        overridePendingTransition(R.anim.in_tutorial_to_login, R.anim.out_tutorial_to_login);
    }
}
