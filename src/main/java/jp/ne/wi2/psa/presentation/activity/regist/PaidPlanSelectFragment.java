/*
 * Shows the paid-plan upgrade page for the stored service in a WebView and turns one custom-scheme
 * link on that page into a native screen change. onCreateView wires the back button, configures
 * the WebView, builds the page URL from the SERVICE_ID preference and installs a client that
 * intercepts every navigation behind a one-second double-tap guard. When the page follows the
 * registration link, the REQUEST_PAY preference is written and RegistPaidServiceFragment replaces
 * this fragment in menu_container. onDestroyView cleans up the WebView that onCreateView stored in
 * contentWebView.
 */
package jp.ne.wi2.psa.presentation.activity.regist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.fragment.setting.MenuListFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.RegistPaidServiceFragment;
import jp.ne.wi2.psa.view.CanScrollWebView;

/**
 * 有料プラン選択画面
 */
public class PaidPlanSelectFragment extends Fragment {

    private String LOG_TAG = "PaidPlanSelectFragment";

    /**
     * Kept as a field so onDestroyView can reach the WebView created in onCreateView.
     */
    CanScrollWebView contentWebView;

    /**
     * Minimum number of milliseconds between two navigations that shouldOverrideUrlLoading will
     * act on.
     */
    private static long GUARD_TIME = 1000L;
    /**
     * Time of the last navigation that passed the guard; it starts at 0, so the first navigation's
     * elapsed time is the whole current epoch time and it passes.
     */
    private long mLastClickedTime;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        if (contentWebView != null) {
            // The null check covers a destroy that happens before onCreateView assigned the field.
            contentWebView.cleanupSelf();
        }
        super.onDestroyView();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_paid_plan_select, container, false);
        v.findViewById(R.id.paid_plan_select_common_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // Refreshes the menu list through MenuListFragment's static instance before this
                // fragment is popped off the back stack.
                MenuListFragment.fragment.updateMenuList();
                getFragmentManager().popBackStack();
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        contentWebView = (CanScrollWebView) v.findViewById(R.id.content_web_view);
        contentWebView.getSettings().setSupportMultipleWindows(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        contentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Links that ask for a new window are read from the hit test; with no URL nothing
                // is opened, otherwise the URL goes to an external VIEW intent, and returning
                // false tells the WebView that no window was created.
                WebView.HitTestResult result = view.getHitTestResult();
                String url = result.getExtra();
                if (url == null) {
                    return false;
                }
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no app can handle the URL, the failure is only logged and the page stays
                    // as it is.
                    Log.d(LOG_TAG, url);
                }
                return false;
            }
        });

        // SERVICE_ID defaults to 0 when never stored; for service 3 the URL is the
        // url_select_upgrade_plan string followed by ?service_id=3&sp=Android.
        int serviceId = sharedPreferences.getInt("SERVICE_ID", 0);
        String url = getString(R.string.url_select_upgrade_plan) + "?service_id=" + serviceId + "&sp=Android";
        // Replaces the plain client set above; every path returns true, so the WebView never
        // navigates by itself and only the registration link has any effect.
        contentWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // 二重遷移対策
                long currentClickTime = System.currentTimeMillis();
                long elapsedTime = currentClickTime - mLastClickedTime;
                // A navigation within GUARD_TIME of the last accepted one is dropped without
                // moving mLastClickedTime: accepted at 5000 ms, a request at 5600 is dropped and
                // one at 6100 passes.
                if (elapsedTime < GUARD_TIME) {
                    return true;
                }
                mLastClickedTime = currentClickTime;
                Log.d(LOG_TAG, url);
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    // Only the registration link in the custom scheme is acted on; any other URL,
                    // including ordinary web links, is swallowed.
                    if ("jp.ne.wi2.gigazo".equals(uri.getScheme()) && "new-regist-pay".equals(uri.getAuthority())) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        String value = uri.getQueryParameter("request_pay");
                        // A missing request_pay defaults to 1; a non-numeric value makes
                        // Integer.parseInt throw.
                        value = value == null ? "1" : value;
                        editor.putInt("REQUEST_PAY", Integer.parseInt(value));
                        // commit writes synchronously, so the value is stored before the next
                        // fragment is shown.
                        editor.commit();

                        // Added to the back stack so Back from the registration screen returns to
                        // this plan page.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.menu_container, new RegistPaidServiceFragment()).addToBackStack(null).commit();
                    }
                }
                return true;
            }

        });
        contentWebView.loadUrl(url);

        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
