/*
 * Shows a terms page in a web view together with an agree button, a back button and a link to the
 * SSID list. onCreateView sets up the views, then getSessionUrl asks the API for a session URL for
 * "termsofwicert" and loads it with the stored service id appended. Agreeing writes free Wi-Fi
 * flags to the default SharedPreferences and subscribes a profile through ApiAccessorImpl; the
 * dialog's OK then reports RESULT_OK to the target fragment and pops the back stack. The back key
 * and back button report RESULT_CANCELED instead, so the caller has to set a target fragment to
 * receive these results.
 */
package jp.ne.wi2.psa.presentation.fragment.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ProfileUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.MainJsInterface;
import jp.ne.wi2.psa.presentation.fragment.setting.SsidListFragment;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.SessionUrlVo;
import jp.ne.wi2.psa.view.CanScrollWebView;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * フリースポット利用規約
 */
public class AddAreaAgreementFragment extends Fragment {

    /**
     * Set in onCreateView, used by getSessionUrl's callback to load the terms page, and released
     * in onDestroyView.
     */
    private CanScrollWebView contentWebView = null;

    @Override
    public void onDestroyView() {
        // Null when onCreateView never ran; cleanupSelf is called before super.onDestroyView.
        if (contentWebView != null) {
            contentWebView.cleanupSelf();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_menu_confirm_free_wifi, container, false);

        // Every key event reaching the root view is consumed, since the listener returns true.
        // Only BACK on ACTION_DOWN acts, so one press gives one cancel result and one pop, not a
        // second pair for key up.
        layout.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Fragment fragment = getTargetFragment();
                    Intent intent = new Intent();
                    fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
                    getFragmentManager().popBackStack();
                }
            }
            return true;
        });
        // The root view has to be focusable and hold focus, or the key listener above never
        // receives the back key.
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();

        // ヘッダ設定
        CustomTextView headerView = (CustomTextView) layout.findViewById(R.id.confirm_free_wifi_header).findViewById(R.id.header_title);
        headerView.setText(R.string.confirm_free_wifi_header);
        View backButton = layout.findViewById(R.id.confirm_free_wifi_header).findViewById(R.id.header_back_button);
        backButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // Same cancel path as the back key: RESULT_CANCELED with an empty Intent to the
                // target fragment, then a pop.
                Fragment fragment = getTargetFragment();
                Intent intent = new Intent();
                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
                getFragmentManager().popBackStack();
            }
        });

        // WebView設定
        contentWebView = (CanScrollWebView) layout.findViewById(R.id.confirm_free_wifi_webview);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Viewから表示中のURLのHref要素のURLを取得する
                String url = webView.getHitTestResult().getExtra();
                // getExtra is null when the touched element carries no URL; the window request is
                // then declined.
                if (url == null) {
                    return false;
                }

                // 別タブ表示の場合、webview破棄せずに外部ブラウザで開く
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Context context = webView.getContext();
                try {
                    context.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    // ブラウザが無い場合は何もしない
                }
                // Returning false declines the new window, leaving this WebView on the terms page.
                return false;
            }
        });
        // Needed for onCreateWindow above to be called for links that target a new window.
        contentWebView.getSettings().setSupportMultipleWindows(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.setBackgroundColor(Color.TRANSPARENT);

        // Called after the web view is configured, because its success callback loads straight
        // into contentWebView.
        getSessionUrl();

        // 同意ボタン設定
        CustomImageButton agreeButton = (CustomImageButton) layout.findViewById(R.id.confirm_free_wifi_agree);
        agreeButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // The progress dialog stays up until the subscribe callback dismisses it in
                // onSuccess or onFail.
                CustomProgressDialog.show(getActivity());
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("SETTING_FREE_WIFI", true);
                String tmpList = sharedPreferences.getString("NOT_AGREE_FREE_WIFI_SSID_LIST", "");
                // Only a non-blank pending list is promoted. NOT_AGREE_FREE_WIFI_SSID_LIST is
                // copied to AGREE_FREE_WIFI_SSID_LIST, and its update date to
                // WIFI_AUTH_INFO_UPDATE_DATE; the NOT_AGREE values themselves are left in place.
                if (StringUtil.isNotBlank(tmpList)) {
                    editor.putString("AGREE_FREE_WIFI_SSID_LIST", sharedPreferences.getString("NOT_AGREE_FREE_WIFI_SSID_LIST", ""));
                    editor.putString("WIFI_AUTH_INFO_UPDATE_DATE", sharedPreferences.getString("NOT_AGREE_FREE_WIFI_UPDATE_DATE", ""));
                }
                // apply writes in the background and runs before the API call, so the agreement
                // flags stay saved even when subscribing fails.
                editor.apply();
                ApiAccessorImpl.getInstance().callSubscribeProfileApi(new ProfileDto(ProfileUtil.getProfileType()), new FileGetCallback() {
                    @Override
                    public void onFail(Exception e) {
                        CustomProgressDialog.dismissDialog();
                        AlertDialog.Builder errDlg = new AlertDialog.Builder(getActivity());
                        // Even after the error, OK reports RESULT_OK to the target and pops, with
                        // checks for a missing target or fragment manager.
                        errDlg.setMessage(ResourceUtil.getString(R.string.error_connection_retry)).setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), (dialog, which) -> {
                            Fragment fragment = getTargetFragment();
                            if (fragment != null) {
                                Intent intent = new Intent();
                                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                                if (getFragmentManager() != null) {
                                    // Fragment破棄
                                    getFragmentManager().popBackStack();
                                }
                            }
                        });
                        AlertDialog dialog = errDlg.create();
                        dialog.show();
                    }
                    @Override
                    public void onSuccess() {
                        // Profile parsing is started before the welcome dialog; its OK returns
                        // RESULT_OK to the target and pops this screen.
                        ProfileParser.parseProfileAsync(true);
                        CustomProgressDialog.dismissDialog();

                        android.app.AlertDialog.Builder welcomeDlg = new android.app.AlertDialog.Builder(getActivity());
                        welcomeDlg.setMessage(ResourceUtil.getString(R.string.agree_terms_of_free_wifi)).setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), (dialog, which) -> {
                            Fragment fragment = getTargetFragment();
                            Intent intent = new Intent();
                            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            getFragmentManager().popBackStack();
                        });
                        android.app.AlertDialog dialog = welcomeDlg.create();
                        dialog.show();
                    }
                });
            }
        });
        // MainJsInterface gets the activity and the agree button and is exposed to page scripts
        // under the name held in the webview_js_interface string.
        contentWebView.addJavascriptInterface(new MainJsInterface(getActivity(), agreeButton)
                , ResourceUtil.getString(R.string.webview_js_interface));
        // 未認証時のボタン制御
        if (ResourceUtil.getBoolean(R.bool.debug_js_interface_flag)) {
            // When debug_js_interface_flag is true, the agree button starts disabled and tinted
            // with a translucent gray filter.
            agreeButton.setEnabled(false);
            agreeButton.setColorFilter(0xaa808080);
        }

        // WiFi利用ボタン設定
        CustomTextView settingButton = (CustomTextView) layout.findViewById(R.id.confirm_free_wifi_use_wifi);
        settingButton.setText(R.string.confirm_free_wifi_use_wifi);
        settingButton.setHighlight(true);
        settingButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // The SSID list is added on top in menu_container and put on the back stack, so
                // this screen stays beneath it and returns on back.
                CustomProgressDialog.show(getActivity());
                // フリースポット一覧 -> WiFi詳細設定画面へ遷移
                getFragmentManager().beginTransaction().
                        setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right).
                        add(R.id.menu_container, new SsidListFragment()).
                        addToBackStack(null).
                        commit();
            }
        });

        return layout;
    }

    /**
     * Requests the session URL for "termsofwicert". Every failure path dismisses the progress
     * dialog and shows an alert only while the activity exists and is not destroyed, since the
     * callback can arrive after the screen is gone.
     */
    private void getSessionUrl() {
        ApiAccessorImpl
                .getInstance()
                .callGetAccountSessionurlApi("termsofwicert", new MainThreadCallback() {
                    @Override
                    public void onFail(Exception e) {
                        CustomProgressDialog.dismissDialog();
                        if(getActivity() != null && !getActivity().isDestroyed()) {
                            CustomAlertDialog.createDefaultDialog(getActivity()
                                    , ResourceUtil.getString(R.string.communication_error))
                                    .show();
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        CustomProgressDialog.dismissDialog();
                        SessionUrlVo vo = new SessionUrlVo(result);
                        String status_code = vo.getStatus_code();

                        // status_code is compared as text: "200" loads the page, "404" shows the
                        // not-found message, and any other code shows the unknown-error message.
                        if (status_code.equals("200")) {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                                    PSAApp.getContext());
                            // The parameter is joined with "&", so the returned URL is expected to
                            // carry a query already. A URL ending in ?s=abc with SERVICE_ID 12
                            // becomes ...?s=abc&service_id=12, and a missing SERVICE_ID gives
                            // service_id=0.
                            String url = vo.getUrl() + "&service_id=" + sharedPreferences.getInt("SERVICE_ID", 0);
                            contentWebView.loadUrl(url);

                        } else if (status_code.equals("404")) {
                            if(getActivity() != null && !getActivity().isDestroyed()) {
                                CustomAlertDialog.createDefaultDialog(getActivity()
                                        , ResourceUtil.getString(R.string.error_id_not_found))
                                        .show();
                            }
                        } else {
                            if(getActivity() != null && !getActivity().isDestroyed()) {
                                CustomAlertDialog.createDefaultDialog(getActivity()
                                        , ResourceUtil.getString(R.string.error_unknown))
                                        .show();
                            }
                        }
                    }
                });
    }
}
