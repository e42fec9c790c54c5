/*
 * Builds the screen for stopping the credit-card paid service, or for withdrawing a stop request
 * that has already been filed. onCreateView fills seven explanation texts according to the stored
 * plan type, then setUnregistButton decides the mode from whether a cancellation value is stored
 * in the default SharedPreferences. In either mode a tap opens a confirmation dialog. Its positive
 * button sends a cancellation request through the ApiAccessorImpl singleton, with mode "on" to
 * file or "off" to withdraw. When the response code is "200", a success dialog's OK button calls
 * updateStatus, which refetches and saves the account, refreshes the menu list and pops this
 * screen off the back stack.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccountCancellationDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * View references are kept as fields because setUnregistButton changes them outside onCreateView.
 * The context captured in onAttach is used to build the dialogs inside click handlers.
 */
public class UnregistCreditCardPaidServiceFragment extends Fragment {
    /** ログ用タグ */
    private static final String LOG_TAG = "UnregistCreditCardPaidServiceFragment";
    /** コンテキスト */
    private Context context;
    /** ヘッダータイトルテキスト */
    private CustomTextView headerText;
    /** 解約の運用に関する説明テキスト*/
    private CustomTextView unregistText8;
    /** 解約申し込み済文言テキスト*/
    private CustomTextView unregistText9;
    /** 解約ボタン*/
    private CustomImageButton unregistButton;

    /**ビュー生成処理*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        View rootView = inflater.inflate(R.layout.fragment_unregist_credit_paid_service, container, false);

        // ヘッダー部分のレイアウト制御を定義
        headerText = rootView.findViewById(R.id.unregist_credit_paid_service_header).findViewById(R.id.header_title);
        headerText.setText(R.string.stop_paid_service);
        // The back button pops the back stack, which returns to whichever screen pushed this
        // fragment.
        rootView.findViewById(R.id.unregist_credit_paid_service_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // メイン部分のレイアウト制御を定義
        CustomTextView unregistText1 = (CustomTextView) rootView.findViewById(R.id.unregist_credit_paid_service_text_1);
        CustomTextView unregistText2 = (CustomTextView) rootView.findViewById(R.id.unregist_credit_paid_service_text_2);
        CustomTextView unregistText3 = (CustomTextView) rootView.findViewById(R.id.unregist_credit_paid_service_text_3);
        CustomTextView unregistText4 = (CustomTextView) rootView.findViewById(R.id.unregist_credit_paid_service_text_4);
        CustomTextView unregistText5 = (CustomTextView) rootView.findViewById(R.id.unregist_credit_paid_service_text_5);
        CustomTextView unregistText6 = (CustomTextView) rootView.findViewById(R.id.unregist_credit_paid_service_text_6);
        CustomTextView unregistText7 = (CustomTextView) rootView.findViewById(R.id.unregist_credit_paid_service_text_7);
        // 解約の運用に関する説明テキスト
        unregistText8 = (CustomTextView) rootView.findViewById(R.id.unregist_credit_paid_service_text_8);
        // Text 8 gets the same string on every plan; setUnregistButton later shows it only while
        // no cancellation is pending.
        unregistText8.setText(R.string.unregist_credit_8);
        // 解約申し込み済文言テキスト
        unregistText9 = (CustomTextView) rootView.findViewById(R.id.unregist_credit_paid_service_text_9);
        // ファミリー保険加入・スマホのみ,EDION以外の判定
        switch (PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).getInt("PLAN_TYPE", 1)){
            // EDION
            case 5:
                // The plan type comes from the default SharedPreferences and falls back to 1 when
                // the key is absent, so an unset plan takes the default branch. Plan type 5 fills
                // all seven texts from its own strings.
                unregistText1.setText(R.string.unregist_credit_edion_1);
                unregistText2.setText(R.string.unregist_credit_edion_2);
                unregistText3.setText(R.string.unregist_credit_edion_3);
                unregistText4.setText(R.string.unregist_credit_edion_4);
                unregistText5.setText(R.string.unregist_credit_edion_5);
                unregistText6.setText(R.string.unregist_credit_edion_6);
                unregistText7.setText(R.string.unregist_credit_edion_7);
                break;
            // ファミリー保険加入
            case 3:
                unregistText1.setText(R.string.unregist_credit_familyInsurance_1);
                unregistText2.setText(R.string.unregist_credit_familyInsurance_2);
                unregistText3.setText(R.string.unregist_credit_familyInsurance_3);
                unregistText4.setText(R.string.unregist_credit_familyInsurance_4);
                unregistText5.setText(R.string.unregist_credit_familyInsurance_5);
                unregistText6.setText(R.string.unregist_credit_familyInsurance_6);
                unregistText7.setText(R.string.unregist_credit_familyInsurance_7);
                break;
            // スマホのみ
            case 4:
                // On plan type 4, texts 4 and 5 are set to GONE so they take no space, leaving
                // five visible texts.
                unregistText1.setText(R.string.unregist_credit_smartPhoneOnly_1);
                unregistText2.setText(R.string.unregist_credit_smartPhoneOnly_2);
                unregistText3.setText(R.string.unregist_credit_smartPhoneOnly_3);
                unregistText4.setVisibility(View.GONE);
                unregistText5.setVisibility(View.GONE);
                unregistText6.setText(R.string.unregist_credit_smartPhoneOnly_6);
                unregistText7.setText(R.string.unregist_credit_smartPhoneOnly_7);
                break;
            // それ以外
            default:
                // Plan type 1 and any value other than 3, 4 or 5 lands here; only text 5 is
                // hidden, so six texts remain.
                unregistText1.setText(R.string.unregist_credit_1);
                unregistText2.setText(R.string.unregist_credit_2);
                unregistText3.setText(R.string.unregist_credit_3);
                unregistText4.setText(R.string.unregist_credit_4);
                unregistText5.setVisibility(View.GONE);
                unregistText6.setText(R.string.unregist_credit_6);
                unregistText7.setText(R.string.unregist_credit_7);
                break;
        }

        // 解約ボタンの制御を定義
        unregistButton = (CustomImageButton) rootView.findViewById(R.id.unregist_credit_unregist_button);
        // This must run after headerText, unregistText8, unregistText9 and unregistButton are
        // assigned, because it dereferences all four.
        setUnregistButton();

        return rootView;
    }

    /**
     * このフラグメントのコンテキストを保持する
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so this context is already set when the button
        // handlers build their dialogs and progress indicators.
        this.context = context;
    }

    /**
     * 解約ボタン制御処理
     */
    private void setUnregistButton(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // A missing key yields the empty default. When StringUtil.isBlank reports the value blank,
        // no stop request is on file; otherwise the value is shown in text 9 and the button
        // switches to withdrawal.
        String cancellationDate = pref.getString("ACCOUNT_CANCELLATION_PAYMENT","");
        if (StringUtil.isBlank(cancellationDate)) {
            // 有料サービス停止
            headerText.setText(R.string.stop_paid_service);
            // Texts 8 and 9 are mutually exclusive. Text 8 explains the procedure before filing,
            // and text 9 reports a filed request.
            unregistText8.setVisibility(View.VISIBLE);
            unregistText9.setVisibility(View.GONE);
            // The button image is the only visual cue telling the user which of the two modes the
            // button performs.
            unregistButton.setImageResource(R.drawable.kaiyaku_btn);
            unregistButton.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View v) {
                    // Tapping the button only opens a confirmation dialog. The request is sent
                    // from the positive button alone, and the negative button has a null listener,
                    // so it just closes the dialog.
                    new AlertDialog.Builder(context)
                            .setTitle(ResourceUtil.getString(R.string.unregist_credit_dialog_title))
                            .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_unregist), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
                                    AccountCancellationDto inputDto = new AccountCancellationDto();
                                    // Type "payment" with mode "on" files the stop request; the
                                    // withdrawal branch sends the same type with mode "off".
                                    inputDto.type = "payment";
                                    inputDto.mode = "on";

                                    // 初回ローディング表示
                                    CustomProgressDialog.show(context);
                                    // The progress dialog is shown before the call, and each
                                    // callback dismisses it first, so it closes whatever the
                                    // outcome.
                                    apiAccessor.callPutCancellation(inputDto, new MainThreadCallback() {
                                        @Override
                                        public void onFail(Exception e) {
                                            Log.w(LOG_TAG, "解約申請", e);
                                            // Dismissal comes before the isAdded check so the
                                            // spinner is removed even when the fragment has left
                                            // its activity.
                                            CustomProgressDialog.dismissDialog();
                                            // A fragment detached before the answer (its
                                            // activity recreated) shows nothing.
                                            if (!isAdded()) {
                                                return;
                                            }
                                            // The fragment's getString needs an attached fragment,
                                            // which is why the isAdded check precedes it.
                                            CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_connection_retry)).show();
                                        }

                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            CustomProgressDialog.dismissDialog();
                                            if (!isAdded()) {
                                                return;
                                            }
                                            // The code is read as a string from the
                                            // "response_code" field and matched against string
                                            // literals. For example, "412" shows the settlement
                                            // error and returns without the success dialog.
                                            String responseCode = JsonUtil.getString(response, "response_code");
                                            switch (responseCode) {
                                                // 正常
                                                case "200":
                                                    // Only "200" breaks out of the switch; every other
                                                    // case shows an error dialog and returns, so the
                                                    // success dialog and account refresh are skipped.
                                                    break;
                                                // 受け付け不可ステータス
                                                case "412":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_app_settlement)).show();
                                                    return;
                                                // bad request
                                                case "400":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_connection_retry)).show();
                                                    return;
                                                // ユーザーがみつからない
                                                case "404":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_id_not_found)).show();
                                                    return;
                                                // サーバーエラー
                                                case "500":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_server)).show();
                                                    return;
                                                // 未定義エラー
                                                default:
                                                    // Any code not listed above gets the same
                                                    // server-error message as "500".
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_server)).show();
                                                    return;
                                            }

                                            // The success dialog offers only OK, and the account
                                            // refresh starts from that button rather than right
                                            // after the response.
                                            new AlertDialog.Builder(context)
                                                    .setMessage(ResourceUtil.getString(R.string.unregist_credit_dialog_cancellation_success))
                                                    .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The refresh reloads the account from the server
                                                            // and then leaves this screen.
                                                            updateStatus();
                                                        }
                                                    })
                                                    .create()
                                                    .show();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(ResourceUtil.getString(R.string.dialog_button_cancel), null)
                            .create()
                            .show();
                }
            });
        } else {
            // 解約申し込み済
            headerText.setText(R.string.unstop_paid_service);
            unregistText8.setVisibility(View.GONE);
            unregistText9.setVisibility(View.VISIBLE);
            // The stored cancellation value is read again and substituted into the format string's
            // placeholder in the text 9 message.
            unregistText9 .setText(String.format(ResourceUtil.getString(R.string.unregist_credit_9), pref.getString("ACCOUNT_CANCELLATION_PAYMENT","")));
            // The withdrawal image replaces the stop image whenever a cancellation value is
            // stored.
            unregistButton.setImageResource(R.drawable.kaiyaku_torikeshi_btn);
            unregistButton.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View v) {
                    new AlertDialog.Builder(context)
                            .setTitle(ResourceUtil.getString(R.string.unregist_credit_cancel_dialog_title))
                            .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_unregist_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
                                    AccountCancellationDto inputDto = new AccountCancellationDto();
                                    inputDto.type = "payment";
                                    // Mode "off" asks the server to withdraw the pending stop
                                    // request.
                                    inputDto.mode = "off";

                                    // 初回ローディング表示
                                    CustomProgressDialog.show(context);
                                    apiAccessor.callPutCancellation(inputDto, new MainThreadCallback() {
                                        @Override
                                        public void onFail(Exception e) {
                                            Log.w(LOG_TAG, "解約取消申請", e);
                                            CustomProgressDialog.dismissDialog();
                                            if (!isAdded()) {
                                                return;
                                            }
                                            CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_connection_retry)).show();
                                        }

                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            CustomProgressDialog.dismissDialog();
                                            if (!isAdded()) {
                                                return;
                                            }
                                            String responseCode = JsonUtil.getString(response, "response_code");
                                            // Response codes map to the same messages as in the
                                            // stop branch; only "200" reaches the success dialog.
                                            switch (responseCode) {
                                                // 正常
                                                case "200":
                                                    break;
                                                // 受け付け不可ステータス
                                                case "412":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_app_settlement)).show();
                                                    return;
                                                // bad request
                                                case "400":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_connection_retry)).show();
                                                    return;
                                                // ユーザーがみつからない
                                                case "404":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_id_not_found)).show();
                                                    return;
                                                // サーバーエラー
                                                case "500":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_server)).show();
                                                    return;
                                                // 未定義エラー
                                                default:
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), UnregistCreditCardPaidServiceFragment.this.getString(R.string.error_server)).show();
                                                    return;
                                            }
                                            new AlertDialog.Builder(context)
                                                    .setMessage(ResourceUtil.getString(R.string.unregist_credit_cancel_dialog_cancellation_success))
                                                    .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The refresh runs only after the user taps OK on
                                                            // the withdrawal-success dialog.
                                                            updateStatus();
                                                        }
                                                    })
                                                    .create()
                                                    .show();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(ResourceUtil.getString(R.string.dialog_button_cancel), null)
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * アカウントステータス処理
     */
    private void updateStatus(){
        // These names tell the account-info API which fields to return; AccountStatusDto is built
        // from this list.
        ArrayList<String> needsInfo = new ArrayList<>();
        needsInfo.add("user_id"); // 認証ID
        needsInfo.add("status"); // ステータス
        needsInfo.add("payment_type"); // 決済情報
        needsInfo.add("email"); // メールアドレス
        needsInfo.add("birthday"); // 生年月日
        needsInfo.add("gender"); // 性別
        needsInfo.add("permission"); // パーミッション情報
        needsInfo.add("cancellation"); // 解約申請情報
        needsInfo.add("plan_name"); // プラン名
        needsInfo.add("agreement_info"); // 規約同意情報
        needsInfo.add("is_password"); // パスワード有無
        needsInfo.add("macaddress_regist_max"); // 端末最大登録可能数
        AccountStatusDto accountStatusDto = new AccountStatusDto(needsInfo);
        // The activity is captured before the asynchronous call so that the error dialogs in the
        // callbacks have a reference to show on.
        final Activity activity = getActivity();
        final ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
        // 初回ローディング表示
        CustomProgressDialog.show(getActivity());
        apiAccessor.callGetAccountInfoApi(accountStatusDto, new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                // 通信エラー
                CustomProgressDialog.dismissDialog();
                CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.communication_error)).show();
            }
            @Override
            public void onSuccess(JSONObject response) {
                CustomProgressDialog.dismissDialog();
                ClientStatusVo clientStatusVo = new ClientStatusVo(response);
                // saveAccount runs before the status code is checked, so it is called for error
                // responses as well as for successful ones.
                clientStatusVo.saveAccount();
                switch (clientStatusVo.getStatus_code()) {
                    // Both "200" and "201" count as success and continue to the menu refresh.
                    case "200":
                    case "201":
                        // 成功時
                        break;
                    case "404":
                        // ユーザID由来のエラー処理
                        CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_unknown)).show();
                        return;
                    // "404" and every unlisted code show the same unknown-error message and stop
                    // before the menu refresh.
                    default:
                        // 未定義エラー
                        CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_unknown)).show();
                        return;
                }
                // The menu list is refreshed through the static MenuListFragment.fragment field
                // before this screen closes.
                MenuListFragment.fragment.updateMenuList();
                // getFragmentManager needs an attached fragment, so the pop is skipped when the
                // fragment has already been detached.
                if (isAdded()) {
                    getFragmentManager().popBackStack();
                }
            }
        });
    }
}
