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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CanScrollWebView;
import jp.ne.wi2.psa.view.CustomTextView;

public class CopyrightFragment extends Fragment {
    private CanScrollWebView contentWebView;

    public CopyrightFragment() {
    }

    @Override
    public void onDestroyView() {
        // contentWebView is set only in onCreateView, so it can be null here. Its cleanup runs
        // before super.onDestroyView.
        if(contentWebView != null) {
            contentWebView.cleanupSelf();
        }
        super.onDestroyView();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_common_webview, container, false);
        ((CustomTextView)view.findViewById(R.id.menu_common_webview_service_header).findViewById(R.id.header_title)).setText(R.string.copyright_information);
        view.findViewById(R.id.menu_common_webview_service_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            public void doClick(View v) {
                CopyrightFragment.this.getFragmentManager().popBackStack();
            }
        });
        this.contentWebView = ((CanScrollWebView)view.findViewById(R.id.menu_common_webview));
        // A plain WebViewClient keeps ordinary link clicks inside this WebView instead of
        // launching another app.
        this.contentWebView.setWebViewClient(new WebViewClient());

        // 新しいウィンドウを開くリンクは外部ブラウザで開く
        this.contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The target URL is taken from the last hit test, meaning the link the user
                // touched. If getExtra returns null, there is nothing to open.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                if (data == null) {
                    return false;
                }
                Context context = view.getContext();
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                context.startActivity(browser);

                // Returning false tells WebView that no new window was created, so the current
                // page stays as it is.
                return false;
            }
        });
        WebSettings settings = this.contentWebView.getSettings();
        // Multiple-window support has to be on for the onCreateWindow handler above to be called.
        settings.setSupportMultipleWindows(true);
        this.contentWebView.loadUrl(getString(R.string.url_copyright));

        return view;
    }
}
