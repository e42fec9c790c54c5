/*
 * Shows the list of available SSIDs as a web page fetched from a session URL. onCreateView sets
 * the header title and a back button that pops the back stack. It then sets up the WebView so that
 * links asking for a new window open in an outside app, and calls getSessionUrl. That call
 * requests the "ssidlist" session URL from the API. A "200" status loads the URL with the stored
 * service id added, while "404" and any other status show an error dialog. The alert dialog and
 * the WebView are kept in fields so that onDestroyView can dismiss the one and clean up the other
 * when the view goes away.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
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

/********************************************************
 * SSIDリスト
 *******************************************************/

public class SsidListFragment extends Fragment {
    /* ダイアログ */
    private AlertDialog customAlertDialog;
    /* Webview */
    private CanScrollWebView contentWebView;

    /**
     * The view is returned before the session URL arrives, because getSessionUrl only starts the
     * API call; the page is loaded later from its callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* レイアウト設定 */
        View v = inflater.inflate(R.layout.fragment_menu_common_webview, container, false);
        /* ヘッダー設定 */
        ((CustomTextView) v.findViewById(R.id.menu_common_webview_service_header).findViewById(R.id.header_title)).setText(R.string.available_ssid_list);
        /* 戻るボタン */
        v.findViewById(R.id.menu_common_webview_service_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                /* 前のフラグメントに戻る */
                getFragmentManager().popBackStack();
            }
        });

        /* SSIDリスト */
        contentWebView = v.findViewById(R.id.menu_common_webview);
        // Setting a plain WebViewClient keeps ordinary link navigation inside this WebView instead
        // of handing each link to a browser.
        contentWebView.setWebViewClient(new WebViewClient());
        /* Webchrome反映 */
        contentWebView.setWebChromeClient(new WebChromeClient() {
            // Called when the page asks for a new window, which the WebView only does once
            // setSupportMultipleWindows(true) is set in onSuccess. The URL is taken from the hit
            // test of the last touched element and passed to an ACTION_VIEW intent. Returning
            // false on every path tells the WebView that no window was created, so resultMsg is
            // never sent.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                /* リンクのURL */
                String url = view.getHitTestResult().getExtra();
                // The hit test extra is null when the touched element is not a link or image, for
                // example when a script opens the window; nothing is opened then.
                if (url == null) {
                    return false;
                }

                Context context = view.getContext();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no installed app handles the URL, the exception is swallowed and the user
                // sees nothing.
                try {
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    // 対応するアプリがない
                }

                return false;
            }
        });

        // URL取得
        getSessionUrl();

        return v;
    }

    /* URLを取得 */
    private void getSessionUrl() {
        /* API通信 */
        ApiAccessorImpl.getInstance().callGetAccountSessionurlApi("ssidlist", new MainThreadCallback() {
            @Override
            public void onFail(Exception error) {
                /* プログレス非表示 */
                CustomProgressDialog.dismissDialog();
                /* エラー表示 */
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    // The dialog is stored in the field so onDestroyView can dismiss it, and the
                    // activity check keeps it from being shown on a destroyed activity.
                    customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.communication_error));
                    customAlertDialog.show();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                /* プログレス非表示 */
                CustomProgressDialog.dismissDialog();

                /* レスポンス作成 */
                SessionUrlVo sessionUrlVo = new SessionUrlVo(response);
                // The status is compared as a string, so only the exact texts "200" and "404" pick
                // their branches; any other value falls to the unknown-error dialog.
                String resultCode = sessionUrlVo.getStatus_code();

                /* 正常 */
                if (resultCode.equals("200")) {
                    SharedPreferences pool = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                    // With no stored SERVICE_ID the value is 0. If getUrl returns U and the stored
                    // id is 3, the page loaded is U + "&service_id=3", added with "&" as a further
                    // query parameter.
                    int service_id = pool.getInt("SERVICE_ID", 0);
                    String url = sessionUrlVo.getUrl() + "&service_id=" + service_id;
                    /* Webの表示 */
                    contentWebView.loadUrl(url);
                    // Multiple-window support must stay enabled for onCreateWindow above to be
                    // reached when a link asks for a new window.
                    WebSettings webSettings = contentWebView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setSupportMultipleWindows(true);

                /* 404 */
                } else if(resultCode.equals("404")) {
                    /* エラー表示 */
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_id_not_found));
                        customAlertDialog.show();
                    }

                } else {
                    /* エラー表示 */
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        customAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_unknown));
                        customAlertDialog.show();
                    }
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        // The dialog field is only set on the error paths, so it is null when the load succeeded.
        if(customAlertDialog != null){
            customAlertDialog.dismiss();
        }

        // The field is null if onCreateView never ran.
        if(contentWebView != null){
            contentWebView.cleanupSelf();
        }

        // The dialog and the WebView are released before the superclass tears the view down.
        super.onDestroyView();
    }
}
