/*
 * Shows a single web page, whose address comes from the url_tokusho string resource, in a
 * CanScrollWebView under a header with a title and a back button. Links that ask for a new window
 * are not opened in the WebView but are handed to an external viewer. The WebView is cleaned up
 * when the view is destroyed.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CanScrollWebView;
import jp.ne.wi2.psa.view.CustomTextView;

/**
 * WebView表示のためのFragment
 */
public class CommercialTransactionsFragment extends Fragment {

    private CanScrollWebView contentWebView;

    @Override
    public void onDestroyView() {
        // The field is only assigned in onCreateView, so it can still be null here. cleanupSelf
        // runs before super, while the view hierarchy is still in place.
        if (contentWebView != null) {
            contentWebView.cleanupSelf();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_common_webview, container, false);

        CustomTextView headerTxt = view.findViewById(R.id.menu_common_webview_service_header).findViewById(R.id.header_title);
        headerTxt.setText(R.string.display_based_on_specific_commercial_transactions);

        View headerBack = view.findViewById(R.id.menu_common_webview_service_header)
                .findViewById(R.id.header_back_button);
        headerBack.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        contentWebView = view.findViewById(R.id.menu_common_webview);
        // A plain WebViewClient keeps ordinary link navigation inside this WebView instead of
        // launching another app.
        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient() {
            // Returning false tells the WebView that no new window was created; the link is only
            // opened outside it.
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // The link target is read from the hit test of the touched element; when the touch
                // did not land on a link or image, getExtra can return null and no browser is
                // opened.
                String extra = view.getHitTestResult().getExtra();
                if (extra == null) {
                    return false;
                }
                Context context = view.getContext();
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(extra));
                context.startActivity(browser);
                return false;
            }
        });
        // Without multiple-window support the WebView never calls onCreateWindow, so links
        // targeting a new window would not reach the handler above.
        contentWebView.getSettings().setSupportMultipleWindows(true);

        // webページ読み込み
        String url = getString(R.string.url_tokusho);
        contentWebView.loadUrl(url);

        return view;
    }
}
