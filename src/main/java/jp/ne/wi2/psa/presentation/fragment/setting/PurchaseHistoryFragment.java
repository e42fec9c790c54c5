/*
 * Shows the purchase history web page inside the app. A session URL is requested from the API with
 * the key "purchasehistory" and loaded into the WebView on status "200". Status "404" and any
 * other status show different alerts, and a network failure shows a retry alert, each only while
 * the activity is alive. Links that ask for a new window are sent to an external app instead.
 * onDestroyView dismisses any open alert and calls cleanupSelf on the web view.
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
 * 購入履歴画面
 */
public class PurchaseHistoryFragment extends Fragment {
    private CanScrollWebView contentWebView;
    /**
     * Kept so onDestroyView can dismiss whichever alert was last shown and it does not outlive the
     * view.
     */
    private AlertDialog customAlertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_menu_common_webview,
                container, false);

        //header
        ((CustomTextView) rootView.findViewById(R.id.menu_common_webview_service_header)
                .findViewById(R.id.header_title))
                .setText(R.string.purchase_history);
        rootView.findViewById(R.id.menu_common_webview_service_header)
                .findViewById(R.id.header_back_button)
                .setOnClickListener(new CustomOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        getFragmentManager().popBackStack();
                    }
                });

        contentWebView = (CanScrollWebView) rootView.findViewById(R.id.menu_common_webview);
        // With multiple windows enabled, a page request for a new window reaches onCreateWindow
        // below instead of loading in place.
        contentWebView.getSettings().setSupportMultipleWindows(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);

        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The URL comes from the hit test of the last touched element; it is null when
                // that element carries no link, and then no window is created.
                WebView.HitTestResult result = view.getHitTestResult();
                String url = result.getExtra();
                if (url == null) {
                    return false;
                }

                //外部ブラウザで開く
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // 開けるアプリがない場合は何もしない
                }
                // False tells the WebView that no new window was created, so the current page
                // stays loaded; the link opens only in the external app.
                return false;
            }
        });


        final ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
        CustomProgressDialog.show(getActivity());
        // The progress dialog is dismissed at the start of both callbacks, before the activity
        // check, so it is closed even when no alert is shown.
        accessor.callGetAccountSessionurlApi("purchasehistory", new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                // ActivityがDestroy済みの場合はエラー処理をしない
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(),
                            ResourceUtil.getString(R.string.error_connection_retry));
                    customAlertDialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject jsonResult) {
                CustomProgressDialog.dismissDialog();
                SessionUrlVo vo = new SessionUrlVo(jsonResult);
                String statusCode = vo.getStatus_code();
                // Status "200" loads the returned URL; "404" shows the ID-not-found message, and
                // every other status shows the unknown-error message.
                if (statusCode.equals("200")) {
                    contentWebView.loadUrl(vo.getUrl());
                } else if (statusCode.equals("404")) {
                    // ActivityがDestroy済みの場合はエラー処理をしない
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(),
                                ResourceUtil.getString(R.string.error_id_not_found));
                        customAlertDialog.show();
                    }
                } else {
                    // ActivityがDestroy済みの場合はエラー処理をしない
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(),
                                ResourceUtil.getString(R.string.error_unknown));
                        customAlertDialog.show();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
        // The web view is null if onCreateView never ran, so cleanupSelf is called only when it
        // was created.
        if(contentWebView != null) {
            contentWebView.cleanupSelf();
        }
        super.onDestroyView();
    }
}
