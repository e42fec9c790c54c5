/*
 * Shows the signup or paid-service contract page in a WebView with agree and disagree buttons and
 * a row of links that open individual terms documents in an external viewer. onCreate reads the
 * one-time tutorial flag and the KEY_MOVE_LOGIN_VIEW extra; all screen setup runs in onResume, so
 * it repeats each time the activity returns to the foreground, reloading the page and re-enabling
 * the links. Disagreeing finishes with RESULT_CANCELED. Agreeing calls agreement, which may first
 * open SelectRegisterTypeActivity and then calls callGetUpdateApi; a successful update writes Free
 * Wi-Fi and OpenRoaming preferences and, when no onward screen was opened, finishes with
 * RESULT_OK. The static isTap flag keeps both buttons from acting twice.
 */
package jp.ne.wi2.psa.presentation.activity.regist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.MainJsInterface;
import jp.ne.wi2.psa.presentation.activity.base.BaseActivity;
import jp.ne.wi2.psa.service.logic.api.ApiAccessor;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.UpdateVo;
import jp.ne.wi2.psa.view.CanScrollWebView;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.HighlightLinearLayout;

import org.json.JSONObject;

/**
 * 利用規約画面
 *  ■フロー
 *  ・利用規約同意：登録種別選択画面へ遷移
 *  ・利用規約不同意：前の画面へ戻る
 */
public class TermsOfServiceActivity extends BaseActivity {

    private String LOG_TAG = "TermsOfServiceActivity";

    /**
     * Static, so once set it holds for every later instance in the process; it mirrors the
     * isTutorial entry in the private preferences file of the same name.
     */
    private static Boolean isTutorial = false;

    // 二度タップ防止用
    private static boolean isTap;

    // 渡ってきたデータを取得するためのインテントキー
    public static final String KEY_MOVE_LOGIN_VIEW = "KEY_MOVE_LOGIN_VIEW";

    /**
     * The six terms-link rows share one rule: tapping any of them disables all six until the next
     * onResume enables them again.
     */
    private HighlightLinearLayout termsGigazoLayout;
    private HighlightLinearLayout termsEconnectLayout;
    private HighlightLinearLayout termsLanContractLayout;
    private HighlightLinearLayout termsFreeWiFiLayout;
    private HighlightLinearLayout termsPrivacyPolicyLayout;
    private HighlightLinearLayout termsOpenRoamingLayout;

    /**
     * This activity, stored in onCreate so the update callbacks can show and dismiss dialogs with
     * it.
     */
    private Context context;

    /**
     * True unless the caller passes false in KEY_MOVE_LOGIN_VIEW: true sends an agreeing user on
     * to SelectRegisterTypeActivity, false returns RESULT_OK to the caller once the update
     * succeeds.
     */
    private boolean isMoveLoginView = true;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PSAApp.topActivityList.add(this);
        setContentView(R.layout.activity_terms_of_service);
        SharedPreferences sharedPreferences = getSharedPreferences("TermsOfServiceActivity", Context.MODE_PRIVATE);
        // Missing on first install, so the default false makes the first onResume show the terms
        // dialog.
        isTutorial = sharedPreferences.getBoolean("isTutorial", false);

        context = this;

        isMoveLoginView = getIntent().getBooleanExtra(KEY_MOVE_LOGIN_VIEW, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Releases the double-tap lock shared by both buttons whenever the screen comes back into
        // view.
        isTap = false;

        // 無料サービス利用規約画面を初めて表示する場合
        if (!isTutorial) {
            // First display only: the dialog activity opens over this one, the flag is persisted
            // with apply and mirrored in the static field, so later resumes skip this block.
            Intent intent = new Intent(this, TermsOfServiceDialogActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_terms_of_service_to_dialog, R.anim.out_terms_of_service_to_dialog);

            // 一度見たかどうかを利用規約画面のシェアドプリファレンスに設定する
            SharedPreferences sharedPreferences = getSharedPreferences("TermsOfServiceActivity", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isTutorial",true);
            editor.apply();

            isTutorial = true;
        }
        // 不同意ボタン
        final CustomImageButton buttonNotAgreement = (CustomImageButton) findViewById(R.id.button_not_agreement);
        // 同意ボタン
        final CustomImageButton buttonAgreement = (CustomImageButton) findViewById(R.id.button_agreement);
        CanScrollWebView contentWebView = (CanScrollWebView) findViewById(R.id.content_web_view);
        contentWebView.getSettings().setSupportMultipleWindows(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        // When the debug_js_interface_flag resource is true the agree button starts disabled with
        // a colour filter; the same button is handed to MainJsInterface, which is registered under
        // the name in webview_js_interface.
        if (ResourceUtil.getBoolean(R.bool.debug_js_interface_flag)) {
            buttonAgreement.setEnabled(false);
            buttonAgreement.setColorFilter(0xAA808080);
        }
        contentWebView.addJavascriptInterface(new MainJsInterface(this, buttonAgreement), ResourceUtil.getString(R.string.webview_js_interface));
        // This client only logs finished pages and does not override shouldOverrideUrlLoading, so
        // links inside the contract page load in this WebView.
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(LOG_TAG, url);
            }
        });
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A new-window request opens the link under the hit test in an external viewer;
                // returning false tells the WebView no window was created, and with no URL nothing
                // opens.
                WebView.HitTestResult result = view.getHitTestResult();
                String url = result.getExtra();
                if (url == null) {
                    return false;
                }
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                view.getContext().startActivity(intent);
                return false;
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        String baseUrl = getString(R.string.url_signup_contract_v2);
        // IMMEDIATE_BILLING is written by SelectPlanActivity; when absent the signup contract URL
        // is kept.
        if (sharedPreferences.getBoolean("IMMEDIATE_BILLING", false)) {
            // 有料の場合課金関係のURLに変更する。
            baseUrl = getString(R.string.url_subscription_paid_service_regist_v2);
        }

        int serviceId = sharedPreferences.getInt("SERVICE_ID", 0);
        baseUrl += "?service_id=" + serviceId;
        // REQUEST_PAY defaults to 1, so service 3 with nothing stored yields the chosen base URL
        // plus ?service_id=3&request_pay=1&sp=Android.
        String url = baseUrl + "&request_pay=" + sharedPreferences.getInt("REQUEST_PAY", 1);
        contentWebView.loadUrl(url + "&sp=Android");

        // 規約に同意しない場合
        buttonNotAgreement.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // Ignored if either button has already been acted on since the last onResume.
                if (!isTap) {
                    ReproHelper.shared().track(REvent.Registration.ACTION_TERMS_DISAGREE);
                    isTap = true;
                    Intent intent = new Intent();
                    // Reports a cancel to the caller, and the activity closes with the back
                    // animation.
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    overridePendingTransition(R.anim.in_login_back, R.anim.out_login_back);
                }
            }
        });

        // 規約に同意する場合
        buttonAgreement.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // 二度タップ防止用
                if (!isTap) {
                    ReproHelper.shared().track(REvent.Registration.ACTION_TERMS_AGREE);
                    // The lock stays set until the next onResume or until the update fails, which
                    // clears it so the agree button can be tapped again.
                    isTap = true;

                    final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                    // Navigation and the update call both happen inside agreement, in that order.
                    agreement();
                }
            }
        });

        // 無料サービス利用規約ボタン
        termsGigazoLayout = (HighlightLinearLayout) findViewById(R.id.terms_gigazo_layout);
        // Re-enabled on every onResume, which is how the rows become tappable again after the
        // external viewer is closed.
        termsGigazoLayout.setEnabled(true);
        termsGigazoLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // All six rows are disabled so a second tap cannot open another viewer; the later
                // rows' fields are assigned further down in this method, which finishes before any
                // click can arrive.
                termsGigazoLayout.setEnabled(false);
                termsEconnectLayout.setEnabled(false);
                termsLanContractLayout.setEnabled(false);
                termsFreeWiFiLayout.setEnabled(false);
                termsPrivacyPolicyLayout.setEnabled(false);
                termsOpenRoamingLayout.setEnabled(false);
                loadUrl(ResourceUtil.getString(R.string.url_terms_of_service_body));
            }
        });

        // econnect無料サービス利用規約ボタン
        termsEconnectLayout = (HighlightLinearLayout) findViewById(R.id.terms_econnect_layout);
        termsEconnectLayout.setEnabled(true);
        termsEconnectLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                termsGigazoLayout.setEnabled(false);
                termsEconnectLayout.setEnabled(false);
                termsLanContractLayout.setEnabled(false);
                termsFreeWiFiLayout.setEnabled(false);
                termsPrivacyPolicyLayout.setEnabled(false);
                termsOpenRoamingLayout.setEnabled(false);
                // Same disable-all-then-open pattern, for the econnect service terms page.
                loadUrl(ResourceUtil.getString(R.string.url_terms_of_econnect_service_body));
            }
        });

        // LAN利用規約ボタン
        termsLanContractLayout = (HighlightLinearLayout) findViewById(R.id.terms_lan_contract_layout);
        termsLanContractLayout.setEnabled(true);
        termsLanContractLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                termsGigazoLayout.setEnabled(false);
                termsEconnectLayout.setEnabled(false);
                termsLanContractLayout.setEnabled(false);
                termsFreeWiFiLayout.setEnabled(false);
                termsPrivacyPolicyLayout.setEnabled(false);
                termsOpenRoamingLayout.setEnabled(false);
                // Same pattern, for the LAN service rules page.
                loadUrl(ResourceUtil.getString(R.string.url_lan_service_rules));
            }
        });

        // Free Wi-Fi（フリーWi-Fi）利用規約ボタン
        termsFreeWiFiLayout = (HighlightLinearLayout) findViewById(R.id.terms_freeWiFi_layout);
        termsFreeWiFiLayout.setEnabled(true);
        termsFreeWiFiLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                termsGigazoLayout.setEnabled(false);
                termsEconnectLayout.setEnabled(false);
                termsLanContractLayout.setEnabled(false);
                termsFreeWiFiLayout.setEnabled(false);
                termsPrivacyPolicyLayout.setEnabled(false);
                termsOpenRoamingLayout.setEnabled(false);
                // Same pattern, for the Free Wi-Fi terms page.
                loadUrl(ResourceUtil.getString(R.string.url_free_wifi_terms));
            }
        });

        // プライバシーポリシー（サービス利用規約表記：プライバシーPolicyボタン）
        termsPrivacyPolicyLayout = (HighlightLinearLayout) findViewById(R.id.terms_privacy_policy_layout);
        termsPrivacyPolicyLayout.setEnabled(true);
        termsPrivacyPolicyLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                termsGigazoLayout.setEnabled(false);
                termsEconnectLayout.setEnabled(false);
                termsLanContractLayout.setEnabled(false);
                termsFreeWiFiLayout.setEnabled(false);
                termsPrivacyPolicyLayout.setEnabled(false);
                termsOpenRoamingLayout.setEnabled(false);
                // Same pattern, for the app privacy policy page.
                loadUrl(ResourceUtil.getString(R.string.url_appprivacy_policy));
            }
        });

        // オープンローミング・サービス利用規約ボタン
        termsOpenRoamingLayout = (HighlightLinearLayout) findViewById(R.id.terms_open_roaming_layout);
        termsOpenRoamingLayout.setEnabled(true);
        termsOpenRoamingLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                termsGigazoLayout.setEnabled(false);
                termsEconnectLayout.setEnabled(false);
                termsLanContractLayout.setEnabled(false);
                termsFreeWiFiLayout.setEnabled(false);
                termsPrivacyPolicyLayout.setEnabled(false);
                termsOpenRoamingLayout.setEnabled(false);
                // Same pattern, for the OpenRoaming terms page.
                loadUrl(ResourceUtil.getString(R.string.url_open_roaming_terms));
            }
        });

        // Recorded on every resume, so returning to this screen counts as another view.
        ReproHelper.shared().track(REvent.Registration.SCREEN_TERMS);

        // ECONNECTユーザの場合gigaZO利用規約を表示しない
        // econnect表示・gigazo非表示
        if (AccountUtil.isEconnectAccount()) {
            // Because the whole setup reruns in onResume, the row is hidden again each time the
            // screen returns.
            termsGigazoLayout.setVisibility(View.GONE);
            // econnect非表示・gigazo表示
        } else {
            termsEconnectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Despite its name this does not touch the WebView: it hands the URL to an external VIEW
     * intent, and any exception, such as no app to open it, is logged and swallowed, leaving the
     * rows disabled until the next onResume.
     */
    private void loadUrl(String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            startActivity(intent);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "loadUrl Exception", ex);
        }
    }

    /**
     * 利用規約に同意ボタン選択時の処理
     */
    public void agreement() {
        // The next screen is started before the update call, so the update runs while
        // SelectRegisterTypeActivity is in front; its callback still writes preferences and
        // dismisses dialogs through this activity.
        if (isMoveLoginView) {
            Intent intent = new Intent(this, SelectRegisterTypeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_rules_to_regi, R.anim.out_rules_to_regi);
        }

        // updateAPIの呼び出し
        callGetUpdateApi();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Dismisses any alert dialog tied to this activity, such as the retry dialog from a failed
        // update.
        CustomAlertDialog.dismissDialog(this);
        super.onDestroy();
    }


    /**
     * updateを行う
     */
    private void callGetUpdateApi() {
        try {
            ApiAccessor apiAccessor = ApiAccessorImpl.getInstance();
            // The progress dialog is shown before the asynchronous call, and each callback
            // dismisses it.
            CustomProgressDialog.show(context);
            apiAccessor.callGetUpdateApi(new MainThreadCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // レスポンスからUpdateVoを生成
                    UpdateVo updateVo = new UpdateVo(json);

                    // プリファレンス取得
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // Free Wi-Fiリスト更新日付を取得
                    final String PREFERENCE_KEY_WIFI_AUTH_INFO_UPDATE_DATE = "WIFI_AUTH_INFO_UPDATE_DATE";
                    // Defaults to an empty string when never stored, so any other server date is
                    // treated as a new master list.
                    String wifiAuthInfoUpdateDate = sharedPreferences.getString(PREFERENCE_KEY_WIFI_AUTH_INFO_UPDATE_DATE, "");

                    // When the server's update date differs, Free Wi-Fi is switched on and any
                    // pending list is promoted: with a stored date of D1, a server date of D2 and
                    // a non-blank NOT_AGREE_FREE_WIFI_SSID_LIST, that list becomes the agreed list
                    // and its own date replaces D1.
                    if (!updateVo.wifiAuthInfo.updateDate.equals(wifiAuthInfoUpdateDate)) {
                        // マスタが更新されている場合
                        editor.putBoolean("SETTING_FREE_WIFI", true);

                        // 未同意のSSIDリストがあれば同意済みリストと更新日付に反映する
                        String oldSSIDList = sharedPreferences.getString("NOT_AGREE_FREE_WIFI_SSID_LIST", "");
                        // A blank pending list leaves the agreed list and stored date as they are;
                        // only SETTING_FREE_WIFI changes.
                        if(StringUtil.isNotBlank(oldSSIDList)) {
                            editor.putString("AGREE_FREE_WIFI_SSID_LIST", sharedPreferences.getString("NOT_AGREE_FREE_WIFI_SSID_LIST", ""));
                            editor.putString("WIFI_AUTH_INFO_UPDATE_DATE", sharedPreferences.getString("NOT_AGREE_FREE_WIFI_UPDATE_DATE", ""));
                        }
                    }

                    final String PREFERENCE_KEY_OPEN_ROAMING = "SETTING_OPEN_ROAMING";
                    final String PREFERENCE_KEY_OPEN_ROAMING_AGREE = "SETTING_OPEN_ROAMING_AGREE";

                    // OpenRoaming agreement is recorded on every success; the OpenRoaming setting
                    // is turned on only on Android 10 or later with Passpoint enabled, and is
                    // otherwise left as stored rather than cleared.
                    editor.putBoolean(PREFERENCE_KEY_OPEN_ROAMING_AGREE, true);
                    // Android 10以上かつPasspointが有効な場合のみOpenRoaming設定をONにする
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (DeviceUtil.isWifiPasspointEnabled(context)) {
                            editor.putBoolean(PREFERENCE_KEY_OPEN_ROAMING, true);
                        }
                    }
                    // commit writes synchronously, so the settings are stored before the dialog
                    // closes and before the activity may finish.
                    editor.commit();

                    CustomProgressDialog.dismissDialog();

                    // 登録種別選択画面へ遷移しない場合、一つ前の画面に戻る
                    if (!isMoveLoginView) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                @Override
                public void onFail(Exception exp) {
                    jp.ne.wi2.psa.common.log.Log.e(LOG_TAG, "failed update api", exp);
                    CustomProgressDialog.dismissDialog();
                    // Clearing the lock lets the user tap agree again after the connection error;
                    // the alert is skipped if no context was stored.
                    isTap = false;
                    if (context != null) {
                        CustomAlertDialog.createDefaultDialog(context, ResourceUtil.getString(R.string.error_connection_retry)).show();
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while starting the call are only logged; no callback runs, so no
            // error dialog is shown.
            jp.ne.wi2.psa.common.log.Log.e(LOG_TAG, "failed update api", e);
        }
    }
}
