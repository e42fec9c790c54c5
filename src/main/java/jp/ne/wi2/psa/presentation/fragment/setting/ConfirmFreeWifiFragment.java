/*
 * Shows a terms page in a WebView and handles agreement to it. On view creation, getSessionUrl
 * fetches a session URL, appends the stored service id and loads it; the page gets JavaScript
 * access through MainJsInterface, which also receives the agree button. Pressing agree chains the
 * update API, whose result may move stored unagreed SSID data into the agreed preference keys, and
 * then the subscribe-profile API, which on success starts an asynchronous profile parse. Callbacks
 * read mContext, which onAttach sets and onDetach clears. Every finished path dismisses the
 * progress dialog.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ProfileUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.MainJsInterface;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.SessionUrlVo;
import jp.ne.wi2.psa.service.logic.vo.api.UpdateVo;
import jp.ne.wi2.psa.view.CanScrollWebView;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * ご利用の前にの画面表示用のフラグメント
 */
public class ConfirmFreeWifiFragment extends Fragment {

    /**
     * Tag for the warning logged when the subscribe-profile call fails.
     */
    private static final String LOG_TAG = ConfirmFreeWifiFragment.class.getSimpleName();

    /**
     * Holds the attached context, or null while detached. The API callbacks check it before
     * showing a dialog because they can finish after the fragment has left.
     */
    private Context mContext;

    /**
     * Kept as a field so onDestroyView can clean it up and the session-URL callback can load into
     * it.
     */
    private CanScrollWebView contentWebView;

    @Override
    public void onDestroyView() {
        if (contentWebView != null) {
            contentWebView.cleanupSelf();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_menu_confirm_free_wifi, container, false);

        CustomTextView headerTxt = view.findViewById(R.id.confirm_free_wifi_header).findViewById(R.id.header_title);
        headerTxt.setText(R.string.confirm_free_wifi_header);
        View headerBack = view.findViewById(R.id.confirm_free_wifi_header)
                .findViewById(R.id.header_back_button);
        headerBack.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        contentWebView = view.findViewById(R.id.confirm_free_wifi_webview);
        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // getExtra is null when the touched element carries no link target, and then
                // nothing is opened. Otherwise the target goes to an external viewer, and false
                // still reports that no WebView window was created.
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

        //同意するボタン
        CustomImageButton imageButton = view.findViewById(R.id.confirm_free_wifi_agree);
        // The agree flow shows the progress dialog first, and each outcome below dismisses it; any
        // new branch must do the same or the dialog stays on screen.
        imageButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {

                //Customer Journey
                ReproHelper.shared().track(REvent.AboutThis.ACTION_FREEWIFI_TERM_AGREE);

                // プログレスダイアログ表示
                CustomProgressDialog.show(mContext);

                // APIアクセッサーのインスタンス取得
                final ApiAccessorImpl api = ApiAccessorImpl.getInstance();

                // コールバック作成
                MainThreadCallback callBackDate = new MainThreadCallback() {
                    @Override
                    public void onFail(Exception e) {
                        // プログレスダイアログ非表示
                        CustomProgressDialog.dismissDialog();

                        // mContext is set in onAttach and cleared in onDetach, so this check
                        // guards against a callback that arrives while the fragment is not
                        // attached.
                        if (mContext != null) {
                            // ダイアログで表示
                            CustomAlertDialog.createDefaultDialog(mContext, ResourceUtil.getString(R.string.error_connection_retry)).show();
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject result) {

                        UpdateVo updateVo = new UpdateVo(result);

                        // response_code is compared as a string, so a missing code or any value
                        // other than 200 falls to the error branch without calling the subscribe
                        // API.
                        if ("200".equals(JsonUtil.getString(result, "response_code"))) {

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

                            // This is the date of the SSID information last accepted; it decides
                            // below whether anything is written.
                            String currentUpdateDate = preferences.getString("WIFI_AUTH_INFO_UPDATE_DATE", "");

                            //【同意済みSSIDリストとSSID情報更新日の保持】
                            // 更新日が保持済みの日付と異なる場合、未同意SSIDがあれば同意済みリストと更新日へ移す
                            if (!updateVo.wifiAuthInfo.updateDate.equals(currentUpdateDate)) {

                                SharedPreferences.Editor editor = preferences.edit();
                                // 同意済みSSID取得を可能にする
                                editor.putBoolean("SETTING_FREE_WIFI", true);

                                // Example: with stored date A, server date B, and a non-blank
                                // unagreed list whose date is B, the list is copied to the agreed
                                // key and the stored date becomes B, so the next agreement with
                                // date B skips this block. With a blank unagreed list only the
                                // flag is written and the stored date stays A. The unagreed
                                // entries are copied, not removed.
                                if (StringUtil.isNotBlank(preferences.getString("NOT_AGREE_FREE_WIFI_SSID_LIST", ""))) {
                                    //未同意SSIDが存在する場合は、同意済みリストへデータ移動
                                    editor.putString("AGREE_FREE_WIFI_SSID_LIST", preferences.getString("NOT_AGREE_FREE_WIFI_SSID_LIST", ""));
                                    editor.putString("WIFI_AUTH_INFO_UPDATE_DATE", preferences.getString("NOT_AGREE_FREE_WIFI_UPDATE_DATE", ""));
                                }
                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background, so the reads that follow already see
                                // these values.
                                editor.apply();
                            }

                            //FreeWifiユーザへ変更
                            ProfileDto dto = new ProfileDto(ProfileUtil.getProfileType());
                            api.callSubscribeProfileApi(dto, new FileGetCallback() {

                                @Override
                                public void onFail(Exception e) {
                                    Log.w(LOG_TAG, "ConfirmFreeWifi callSubscribeProfile failed", e);
                                    // プログレスダイアログ非表示
                                    CustomProgressDialog.dismissDialog();
                                    if (mContext != null) {
                                        CustomAlertDialog.createDefaultDialog(mContext, ResourceUtil.getString(R.string.error_connection_retry)).show();
                                    }

                                }

                                @Override
                                public void onSuccess() {

                                    // プロファイル更新
                                    ProfileParser.parseProfileAsync(true);
                                    // プログレスダイアログ非表示
                                    CustomProgressDialog.dismissDialog();

                                    if (mContext != null) {
                                        CustomAlertDialog.createDefaultDialog(mContext, ResourceUtil.getString(R.string.agree_terms_of_free_wifi)).show();
                                    }

                                }
                            });
                        } else {
                            // プログレスダイアログ非表示
                            CustomProgressDialog.dismissDialog();

                            if (mContext != null) {
                                CustomAlertDialog.createDefaultDialog(mContext, ResourceUtil.getString(R.string.error_connection_retry)).show();
                            }
                        }
                    }

                };

                // API実行
                api.callGetUpdateApi(callBackDate);
            }
        });

        // 新しいウインドウを開ける状態に変更します。
        contentWebView.getSettings().setSupportMultipleWindows(true);

        // JavaScript must be enabled for the page to reach the interface object. That object is
        // registered under the name from the webview_js_interface resource and holds the agree
        // button.
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.addJavascriptInterface(new MainJsInterface(getActivity(), imageButton),
                ResourceUtil.getString(R.string.webview_js_interface));
        // Called after the WebView is configured, so the page loaded by its callback already has
        // the JavaScript interface and window handling in place.
        getSessionUrl();

        //【JS INTERFACE用デバッグ】
        if (ResourceUtil.getBoolean(R.bool.debug_js_interface_flag)) {
            // JSインターフェイス機能デバッグ用描画
            imageButton.setEnabled(false);
            imageButton.setColorFilter(0xAA808080);
        }

        //SSID一覧へ遷移
        CustomTextView useWifi = view.findViewById(R.id.confirm_free_wifi_use_wifi);
        useWifi.setText(R.string.confirm_free_wifi_use_wifi);
        useWifi.setHighlight(true);
        // Replaces the content of menu_container with the SSID list and adds the transaction to
        // the back stack, so back returns to this screen. The same slide pair is used for entering
        // and for popping.
        useWifi.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right,
                                R.anim.slide_out_right)
                        .replace(R.id.menu_container, new SsidListFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDetach() {
        // Cleared before super, so callbacks that arrive afterwards see null and skip their
        // dialogs.
        this.mContext = null;
        super.onDetach();
    }

    /**
     * Requests a session URL for the fixed path termsofwicert and loads it with the stored service
     * id appended. Status 200 loads the page, 404 shows the id-not-found error, and any other code
     * shows the unknown-error dialog; a failed request shows the communication error.
     */
    private void getSessionUrl() {

        // APIアクセッサーのインスタンス取得
        final ApiAccessorImpl api = ApiAccessorImpl.getInstance();

        String path = "termsofwicert";

        // コールバック作成
        MainThreadCallback callBackUpdate = new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {

                // プログレスダイアログ非表示
                CustomProgressDialog.dismissDialog();

                // エラー
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.communication_error)).show();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {

                // プログレスダイアログ非表示
                CustomProgressDialog.dismissDialog();

                //返却されたJSONをパース
                SessionUrlVo vo = new SessionUrlVo(result);
                String statusCode = vo.getStatus_code();
                if (statusCode.equals("200")) {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                    StringBuilder paramBuilder = new StringBuilder();
                    paramBuilder.append("&");
                    paramBuilder.append("service_id");
                    paramBuilder.append("=");
                    // Example: a returned URL U with SERVICE_ID 12 stored gives U&service_id=12;
                    // when no id is stored, the default 0 is appended.
                    paramBuilder.append(preferences.getInt("SERVICE_ID", 0));

                    String urlParam = String.valueOf(paramBuilder);

                    String sessionUrl = vo.getUrl() + urlParam;

                    //URL読み込み実行
                    contentWebView.loadUrl(sessionUrl);

                } else if (statusCode.equals("404")) {
                    // ダイアログで表示
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_id_not_found)).show();
                    }
                } else {
                    // 想定しないコード
                    if (getActivity() != null && !getActivity().isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_unknown)).show();
                    }
                }
            }

        };

        // API実行
        api.callGetAccountSessionurlApi(path, callBackUpdate);
    }
}
