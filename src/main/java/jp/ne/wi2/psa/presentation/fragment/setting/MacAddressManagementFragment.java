/*
 * Shows the MAC address management page in a WebView after asking the server for a session URL for
 * "macmanagement". A progress dialog covers the request and is dismissed on both success and
 * failure. The response status code decides between loading the returned URL and showing an error
 * dialog. Links that ask for a new window are handed to an external app instead. The error dialog
 * and the WebView are kept in fields so that onDestroyView can dismiss and clean them up.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.AlertDialog;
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

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.fragment.base.BaseInputFragment;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.SessionUrlVo;
import jp.ne.wi2.psa.view.CanScrollWebView;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

public class MacAddressManagementFragment extends BaseInputFragment {
    private AlertDialog customAlertDialog;
    private CanScrollWebView contentWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_common_webview, container, false);

        ((CustomTextView) view.findViewById(R.id.menu_common_webview_service_header).findViewById(R.id.header_title)).setText(R.string.mac_address_management);
        view.findViewById(R.id.menu_common_webview_service_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // 1つ前に戻る
                popBackStack();
            }
        });

        // 指定のURLへ遷移
        contentWebView = (CanScrollWebView) view.findViewById(R.id.menu_common_webview);
        // Multiple-window support is what routes the page's new-window requests to onCreateWindow
        // below instead of loading them in place.
        contentWebView.getSettings().setSupportMultipleWindows(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps ordinary link navigation inside this WebView instead of
        // passing it to a browser.
        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                // The hit test result carries the URL of the touched link; when there is none,
                // there is nothing to open.
                String url = view.getHitTestResult().getExtra();
                if (url == null) {
                    return false;
                }
                Context context = view.getContext();

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(browserIntent);
                // Returning false tells the WebView that no new window was created, because the
                // link has already gone out through an ACTION_VIEW intent.
                return false;
            }
        });
        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
        CustomProgressDialog.show(getActivity());
        accessor.callGetAccountSessionurlApi("macmanagement", new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                CustomProgressDialog.dismissDialog();

                SessionUrlVo vo = new SessionUrlVo(jsonObject);
                String statusCode = vo.getStatus_code();
                // "200" loads the session URL, "404" shows the id-not-found message, and any other
                // code shows the unknown-error message.
                if (statusCode.equals("200")) {
                    // 成功の場合
                    contentWebView.loadUrl(vo.getUrl());
                } else if (statusCode.equals("404")) {
                    // The callback can arrive after the user has left the screen, so each dialog
                    // is shown only while the activity exists and is not destroyed.
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        // 該当のIDが存在しない
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_id_not_found));
                        customAlertDialog.show();
                    }
                } else {
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        // 未知のエラー
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_unknown));
                        customAlertDialog.show();
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                // 通信障害の場合
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_connection_retry));
                    customAlertDialog.show();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view it was shown for; the WebView
        // is cleaned up before the parent tears the view down.
        if (customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
        if (contentWebView != null) {
            contentWebView.cleanupSelf();
        }
        super.onDestroyView();
    }
}
