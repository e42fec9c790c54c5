/*
 * Shows the plan selection page for the stored service in a WebView and, when the page follows its
 * registration link, saves the chosen payment type and opens TermsOfServiceActivity. onCreate
 * registers the activity in PSAApp.topActivityList, wires the back button to finish, configures
 * the WebView and installs a client that intercepts every navigation behind a one-second
 * double-tap guard. The REQUEST_PAY and IMMEDIATE_BILLING preferences it writes are the ones
 * TermsOfServiceActivity reads to choose and parameterise its contract page.
 */
package jp.ne.wi2.psa.presentation.activity.regist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.base.BaseActivity;
import jp.ne.wi2.psa.view.CanScrollWebView;

public class SelectPlanActivity extends BaseActivity {

    private String LOG_TAG = "SelectPlanActivity";

    /**
     * Minimum gap in milliseconds between two navigations that the client below will act on.
     */
    private static long GUARD_TIME = 1000L;
    /**
     * Time of the last accepted navigation; starting at 0 lets the first navigation pass.
     */
    private long mLastClickedTime;
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PSAApp.topActivityList.add(this);
        setContentView(R.layout.activity_select_plan);

        findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                finish();
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        CanScrollWebView contentWebView = (CanScrollWebView) findViewById(R.id.content_web_view);
        contentWebView.getSettings().setSupportMultipleWindows(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        contentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A new-window request is turned into an external VIEW intent for the link under
                // the hit test; returning false tells the WebView no window was created, and with
                // no URL nothing opens.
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

        int serviceId = sharedPreferences.getInt("SERVICE_ID", 0);
        // SERVICE_ID defaults to 0; for service 3 the URL is the url_select_plan string followed
        // by ?service_id=3&sp=Android.
        String url = getString(R.string.url_select_plan) + "?service_id=" + serviceId + "&sp=Android";
        // Replaces the plain client set above; both branches return true, so the WebView never
        // loads a followed link itself.
        contentWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // 二重遷移対策
                long currentClickTime = System.currentTimeMillis();
                long elapsedTime = currentClickTime - mLastClickedTime;
                // Navigations within GUARD_TIME of the last accepted one are dropped and do not
                // reset the timer: accepted at 5000 ms, 5600 is dropped, 6100 passes.
                if (elapsedTime < GUARD_TIME) {
                    return true;
                }
                mLastClickedTime = currentClickTime;
                Log.d(LOG_TAG, url);
                Uri uri = Uri.parse(url);
                // Only the registration link in the custom scheme starts the next step; any other
                // URL is swallowed.
                if ("jp.ne.wi2.gigazo".equals(uri.getScheme()) && "new-regist-pay".equals(uri.getAuthority())) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String value = uri.getQueryParameter("request_pay");
                    // A missing request_pay defaults to 1; a non-numeric value makes
                    // Integer.parseInt throw.
                    value = value == null ? "1" : value;
                    int requestPay = Integer.parseInt(value);
                    editor.putInt("REQUEST_PAY", requestPay);
                    // Stores false only for request_pay=0, which makes TermsOfServiceActivity load
                    // url_signup_contract_v2; any other value selects the paid-service
                    // registration page there.
                    editor.putBoolean("IMMEDIATE_BILLING", isPayment(requestPay));
                    // commit writes synchronously, so both values are stored before
                    // TermsOfServiceActivity reads them in its onResume.
                    editor.commit();
                    Intent intent = new Intent(getApplicationContext(), TermsOfServiceActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_tutorial_to_login, R.anim.out_tutorial_to_login);
                    return true;
                } else {
                    return true;
                }
            }

        });
        contentWebView.loadUrl(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only 0 counts as no payment; every other value, negatives included, returns true.
     */
    private boolean isPayment(int buyType) {
        if (buyType == 0) {
            return false;
        } else {
            return true;
        }
    }
}
