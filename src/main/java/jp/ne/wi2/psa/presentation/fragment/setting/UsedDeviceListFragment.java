/*
 * Shows a settings screen with a titled header, a back button and a WebView whose content comes
 * from a session URL. Creating the view starts a progress dialog and calls the account session URL
 * API. The result either loads the returned URL into the WebView or shows an error dialog. Links
 * that ask to open a new window are handed to an external app instead of the WebView. When the
 * view is destroyed, any open dialog is dismissed and the WebView is cleaned up.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.SessionUrlVo;
import jp.ne.wi2.psa.view.CanScrollWebView;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * 利用済み端末一覧画面
 */
public class UsedDeviceListFragment extends Fragment {

    /**
     * Holds the most recently built error dialog so onDestroyView can dismiss it; each new error
     * replaces the reference.
     */
    private AlertDialog customAlertDialog;

    private CanScrollWebView contentWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_menu_common_webview, container, false);

        // タイトル設定
        ((CustomTextView) view.findViewById(R.id.menu_common_webview_service_header).findViewById(R.id.header_title)).
                setText(R.string.used_device_list);

        // 戻る
        view.findViewById(R.id.menu_common_webview_service_header).findViewById(R.id.header_back_button)
                .setOnClickListener(new CustomOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        // Returns to the previous screen by popping the fragment back stack.
                        getFragmentManager().popBackStack();
                    }
                });

        contentWebView = view.findViewById(R.id.menu_common_webview);
        // Turning on multiple-window support makes the WebView call onCreateWindow below for links
        // that target a new window, so they can be intercepted.
        contentWebView.getSettings().setSupportMultipleWindows(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps ordinary link navigation inside this WebView rather than
        // handing it to another app.
        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView webView, boolean b, boolean b1, Message message) {
                // The hit-test extra is the URL of the touched element, such as a link; when it is
                // null there is nothing to open.
                String url = webView.getHitTestResult().getExtra();
                if (url == null) {
                    return false;
                }
                try {
                    // Hands the URL to any app that handles ACTION_VIEW; if no such app exists,
                    // the exception is caught and nothing opens.
                    webView.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                // Every path returns false, which tells the WebView that no new window was
                // created, so the current page stays as it is.
                return false;
            }
        });

        final ApiAccessorImpl session = ApiAccessorImpl.getInstance();
        // Both callbacks dismiss this progress dialog first, so it closes on success and on
        // failure.
        CustomProgressDialog.show(getActivity());
        session.callGetAccountSessionurlApi("stainput", new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                // The callback can arrive after the fragment has left its activity; the check
                // avoids building a dialog for a missing or destroyed activity.
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(),
                            ResourceUtil.getString(R.string.error_connection_retry));
                    customAlertDialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {

                CustomProgressDialog.dismissDialog();
                SessionUrlVo vo = new SessionUrlVo(jsonObject);
                String statusCode = vo.getStatus_code();

                // The status is compared as a string: "200" loads the URL, "404" shows the
                // not-found message, and any other code shows the unknown error.
                if (statusCode.equals("200")) {
                    contentWebView.loadUrl(vo.getUrl());
                } else if (statusCode.equals("404")) {
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(),
                                ResourceUtil.getString(R.string.error_id_not_found));
                        customAlertDialog.show();
                    }
                } else {
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(),
                                ResourceUtil.getString(R.string.error_unknown));
                        customAlertDialog.show();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismissing the dialog here keeps it from outliving the fragment's view.
        if (customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
        if (contentWebView != null) {
            // Runs the WebView's own cleanupSelf before the base class tears down the view.
            contentWebView.cleanupSelf();
        }
        super.onDestroyView();
    }

}
