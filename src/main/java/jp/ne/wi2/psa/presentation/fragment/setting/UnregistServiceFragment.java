/*
 * Builds the screen for stopping the paid service or withdrawing a pending stop. onCreateView
 * reads the stored payment type, plan type and service id from the default shared preferences.
 * From them it picks which of three layout blocks to show and which execution text, time-limit
 * text and button the three view fields point at. setUnregistButton then wires that button,
 * choosing cancel (mode "on") or withdraw (mode "off") by whether a cancellation value is stored.
 * Both paths go through a confirmation dialog, a progress dialog and a response-code switch. The
 * success dialog's OK calls updateStatus, which reloads the account, saves it, refreshes the menu
 * list and pops this screen.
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
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.Consts;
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
 * 解約画面
 */
public class UnregistServiceFragment extends Fragment {

    /**
     * Tag passed to Log.w when the cancel or withdraw request fails.
     */
    private static final String LOG_TAG = "UnregistServiceFragment";

    /**
     * Stored by onAttach and used to build the AlertDialogs and to show the progress dialog from
     * the button handlers, which run only after the fragment is attached.
     */
    private Context context;
    /**
     * Kept as a field so setUnregistButton can replace the stop title set in onCreateView with the
     * withdraw title when a cancellation is pending.
     */
    private CustomTextView headerText;
    /**
     * These three fields are assigned together, only inside the payment-type branches of
     * onCreateView, each branch pointing them at the views of the block it shows.
     * setUnregistButton dereferences all three without its own null checks.
     */
    private CustomTextView textUnregistExecution;
    private CustomTextView textCancelableTimeLimit;
    private CustomImageButton unregistButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_unregist_service, container, false);

        // Local handles for the three blocks and the seven text views of the standard block; the
        // seven text views are changed only on the "31" path.
        LinearLayout StandardServiceLinearLayout;
        LinearLayout AllInServiceLinearLayout;
        LinearLayout BiCSIMLinearLayout;

        CustomTextView StandardServiceText1;
        CustomTextView StandardServiceText2;
        CustomTextView StandardServiceText3;
        CustomTextView StandardServiceText4;
        CustomTextView StandardServiceText5;
        CustomTextView StandardServiceText6;
        CustomTextView StandardServiceText7;

        // ヘッダ設定
        View headerView = view.findViewById(R.id.unregist_service_header);
        // header_title is searched inside the header view, not the whole layout, so it resolves to
        // the title of this screen's own header.
        headerText = headerView.findViewById(R.id.header_title);
        headerText.setText(R.string.stop_paid_service);
        // The header back button pops the back stack, returning to the screen that pushed this
        // one.
        headerView.findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        // レイアウト、テキスト設定
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // All three blocks are looked up before branching because each branch sets the visibility
        // of every block it hides or shows.
        StandardServiceLinearLayout = view.findViewById(R.id.unregist_auid_standard_service);
        AllInServiceLinearLayout = view.findViewById(R.id.unregist_auid_longterm_service);
        BiCSIMLinearLayout = view.findViewById(R.id.unregist_jcom_longterm_service);
        StandardServiceText1 = view.findViewById(R.id.unregist_auid_standard_text_1);
        StandardServiceText2 = view.findViewById(R.id.unregist_auid_standard_text_2);
        StandardServiceText3 = view.findViewById(R.id.unregist_auid_standard_text_3);
        StandardServiceText4 = view.findViewById(R.id.unregist_auid_standard_text_4);
        StandardServiceText5 = view.findViewById(R.id.unregist_auid_standard_text_5);
        StandardServiceText6 = view.findViewById(R.id.unregist_auid_standard_text_6);
        StandardServiceText7 = view.findViewById(R.id.unregist_auid_standard_text_7);

        // The payment type decides which block is shown. For "31" the standard block is shown and
        // the other two are hidden. If the stored value is missing or anything other than "31",
        // "32" or "33" (the screen rebuilt after the account's payment type changed), no branch
        // runs and the button fields stay null.
        if(pref.getString("ACCOUNT_PAYMENT_TYPE", "").equals("31")) {
            // 定額
            StandardServiceLinearLayout.setVisibility(View.VISIBLE);
            AllInServiceLinearLayout.setVisibility(View.GONE);
            BiCSIMLinearLayout.setVisibility(View.GONE);
            // テキスト、ボタン設定
            textUnregistExecution               = view.findViewById(R.id.unregist_auid_standard_text_8);
            textCancelableTimeLimit             = view.findViewById(R.id.unregist_auid_standard_cancelable_time_limit_text);
            unregistButton                      = view.findViewById(R.id.unregist_auid_standard_unregist_button);

            // A missing PLAN_TYPE reads as 1, and 1 or any value other than 3 and 4 takes the
            // default case. Case 4 hides the fourth and fifth text views, case 3 fills all seven,
            // and the default hides only the fifth.
            switch (pref.getInt("PLAN_TYPE",     1)) {
                case 4:
                    StandardServiceText1.setText(R.string.unregist_auid_smartPhoneOnly_1);
                    StandardServiceText2.setText(R.string.unregist_auid_smartPhoneOnly_2);
                    StandardServiceText3.setText(R.string.unregist_auid_smartPhoneOnly_3);
                    StandardServiceText4.setVisibility(View.GONE);
                    StandardServiceText5.setVisibility(View.GONE);
                    StandardServiceText6.setText(R.string.unregist_auid_smartPhoneOnly_6);
                    StandardServiceText7.setText(R.string.unregist_auid_smartPhoneOnly_7);
                    break;
                case 3:
                    StandardServiceText1.setText(R.string.unregist_auid_familyInsurance_1);
                    StandardServiceText2.setText(R.string.unregist_auid_familyInsurance_2);
                    StandardServiceText3.setText(R.string.unregist_auid_familyInsurance_3);
                    StandardServiceText4.setText(R.string.unregist_auid_familyInsurance_4);
                    StandardServiceText5.setText(R.string.unregist_auid_familyInsurance_5);
                    StandardServiceText6.setText(R.string.unregist_auid_familyInsurance_6);
                    StandardServiceText7.setText(R.string.unregist_auid_familyInsurance_7);
                    break;
                default:
                    StandardServiceText1.setText(R.string.unregist_auid_standard_1);
                    StandardServiceText2.setText(R.string.unregist_auid_standard_2);
                    StandardServiceText3.setText(R.string.unregist_auid_standard_3);
                    StandardServiceText4.setText(R.string.unregist_auid_standard_4);
                    StandardServiceText5.setVisibility(View.GONE);
                    StandardServiceText6.setText(R.string.unregist_auid_standard_6);
                    StandardServiceText7.setText(R.string.unregist_auid_standard_7);
                    break;
            }
        } else if (pref.getString("ACCOUNT_PAYMENT_TYPE", "").equals("32")) {
            // 長期
            Integer serviceId = pref.getInt("SERVICE_ID", 0);
            // The JCOM id shows the shared long-term block with its texts exactly as the layout
            // defines them.
            if (Consts.ServiceId.JCOM == serviceId) {
                // JCOM

                // 定額
                StandardServiceLinearLayout.setVisibility(View.GONE);
                AllInServiceLinearLayout.setVisibility(View.GONE);
                // 長期
                BiCSIMLinearLayout.setVisibility(View.VISIBLE);
                // テキスト、ボタン設定
                textUnregistExecution               = view.findViewById(R.id.unregist_jcom_longterm_text_8);
                textCancelableTimeLimit             = view.findViewById(R.id.unregist_jcom_longterm_cancelable_time_limit_text);
                unregistButton                      = view.findViewById(R.id.unregist_jcom_longterm_unregist_button);
            } else if (Consts.ServiceId.BIC_SIM == serviceId) {
                // BIC

                // 定額
                StandardServiceLinearLayout.setVisibility(View.GONE);
                AllInServiceLinearLayout.setVisibility(View.GONE);
                // 長期
                BiCSIMLinearLayout.setVisibility(View.VISIBLE);
                // テキスト、ボタン設定
                CustomTextView BiCSIMText1;
                CustomTextView BiCSIMText4;
                // The BIC_SIM id reuses the JCOM block and replaces only its first and fourth
                // texts; the other texts keep the layout's wording.
                BiCSIMText1 = view.findViewById(R.id.unregist_jcom_longterm_text_1);
                BiCSIMText1.setText(R.string.unregist_bicsim_longterm_1);
                BiCSIMText4 = view.findViewById(R.id.unregist_jcom_longterm_text_4);
                BiCSIMText4.setText(R.string.unregist_bicsim_longterm_4);
                textUnregistExecution               = view.findViewById(R.id.unregist_jcom_longterm_text_8);
                textCancelableTimeLimit             = view.findViewById(R.id.unregist_jcom_longterm_cancelable_time_limit_text);
                unregistButton                      = view.findViewById(R.id.unregist_jcom_longterm_unregist_button);
            } else {
                // au

                StandardServiceLinearLayout.setVisibility(View.GONE);
                // The final else branch uses a separate long-term block with its own ids for the
                // execution text, time-limit text and button.
                AllInServiceLinearLayout.setVisibility(View.VISIBLE);
                BiCSIMLinearLayout.setVisibility(View.GONE);
                // テキスト、ボタン設定
                textUnregistExecution               = view.findViewById(R.id.unregist_auid_longterm_text_8);
                textCancelableTimeLimit             = view.findViewById(R.id.unregist_auid_longterm_cancelable_time_limit_text);
                unregistButton                      = view.findViewById(R.id.unregist_auid_longterm_unregist_button);
            }
        } else if (pref.getString("ACCOUNT_PAYMENT_TYPE", "").equals("33")) {
            // スマートフォンのみ
            StandardServiceLinearLayout.setVisibility(View.GONE);
            AllInServiceLinearLayout.setVisibility(View.GONE);
            // スマホ
            BiCSIMLinearLayout.setVisibility(View.VISIBLE);

            // テキスト、ボタン設定
            textUnregistExecution = view.findViewById(R.id.unregist_jcom_longterm_text_8);
            textCancelableTimeLimit = view.findViewById(R.id.unregist_jcom_longterm_cancelable_time_limit_text);
            unregistButton = view.findViewById(R.id.unregist_jcom_longterm_unregist_button);

            CustomTextView UnregistSmartPhoneText1;
            CustomTextView UnregistSmartPhoneText2;
            CustomTextView UnregistSmartPhoneText3;
            CustomTextView UnregistSmartPhoneText4;
            CustomTextView UnregistSmartPhoneText5;
            CustomTextView UnregistSmartPhoneText6;
            CustomTextView UnregistSmartPhoneText8;

            UnregistSmartPhoneText1 = view.findViewById(R.id.unregist_jcom_longterm_text_1);
            UnregistSmartPhoneText2 = view.findViewById(R.id.unregist_jcom_longterm_text_2);
            UnregistSmartPhoneText3 = view.findViewById(R.id.unregist_jcom_longterm_text_3);
            UnregistSmartPhoneText4 = view.findViewById(R.id.unregist_jcom_longterm_text_4);
            UnregistSmartPhoneText5 = view.findViewById(R.id.unregist_jcom_longterm_text_5);
            UnregistSmartPhoneText6 = view.findViewById(R.id.unregist_jcom_longterm_text_6);
            // This is the same view that textUnregistExecution points to. Its text is set here,
            // while setUnregistButton later decides whether it is visible.
            UnregistSmartPhoneText8 = view.findViewById(R.id.unregist_jcom_longterm_text_8);

            // These four texts are replaced for every service id; only the first and fourth depend
            // on the id.
            UnregistSmartPhoneText2.setText(R.string.unregist_smartphone_2);
            UnregistSmartPhoneText3.setText(R.string.unregist_smartphone_3);
            UnregistSmartPhoneText5.setText(R.string.unregist_smartphone_5);
            UnregistSmartPhoneText6.setText(R.string.unregist_smartphone_6);
            UnregistSmartPhoneText8.setText(R.string.unregist_smartphone_8);

            Integer serviceId = pref.getInt("SERVICE_ID", 0);
            // Only the JCOM and BIC_SIM ids change the first and fourth texts; any other id leaves
            // the layout's wording in place.
            if (Consts.ServiceId.JCOM == serviceId) {
                UnregistSmartPhoneText1.setText(R.string.unregist_smartphone_jcom_1);
                UnregistSmartPhoneText4.setText(R.string.unregist_smartphone_jcom_4);
            } else if (Consts.ServiceId.BIC_SIM == serviceId) {
                UnregistSmartPhoneText1.setText(R.string.unregist_smartphone_bicsim_1);
                UnregistSmartPhoneText4.setText(R.string.unregist_smartphone_bicsim_4);
            }
        }
        // The branches assign all three view fields together, so checking the button alone is
        // enough to guard setUnregistButton's use of the other two.
        if (unregistButton != null) {
            setUnregistButton();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so this field is set before any listener that reads
        // it can be clicked.
        this.context = context;
    }

    // 解約・解約取消ボタン設定
    private void setUnregistButton() {
        // 共通テキスト設定
        textUnregistExecution.setVisibility(View.VISIBLE);
        // These defaults match the state with no pending cancellation; the else branch below
        // reverses both when one is pending.
        textCancelableTimeLimit.setVisibility(View.GONE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // A blank ACCOUNT_CANCELLATION_PAYMENT means nothing is pending, so the button offers to
        // cancel. A non-blank value is shown as the withdrawal limit and the button offers to
        // withdraw.
        if (StringUtil.isBlank(pref.getString("ACCOUNT_CANCELLATION_PAYMENT", ""))) {
            // 解約ボタンイメージ設定
            if (pref.getString("ACCOUNT_PAYMENT_TYPE", "").equals("31")) {
                // 定額
                unregistButton.setImageResource(R.drawable.kaiyaku_btn);
            } else if (pref.getString("ACCOUNT_PAYMENT_TYPE", "").equals("32") ||
                       pref.getString("ACCOUNT_PAYMENT_TYPE", "").equals("33")) {
                // 長期、スマートフォンのみ
                unregistButton.setImageResource(R.drawable.kaiyaku_btn2);
            }
            // ヘッダ「解約」設定
            headerText.setText(R.string.stop_paid_service);

            // 解約ボタンクリックリスナ設定
            unregistButton.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View v) {
                    // Only the positive button sends a request. The negative button has a null
                    // listener, so it just closes the dialog.
                    new AlertDialog.Builder(context)
                        .setTitle(ResourceUtil.getString(R.string.unregist_dialog_title))
                        .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_unregist), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
                                AccountCancellationDto accountCancellationDto = new AccountCancellationDto();
                                // Type "payment" with mode "on" asks for the cancellation; the
                                // withdraw listener sends the same type with mode "off".
                                accountCancellationDto.type = "payment";
                                accountCancellationDto.mode = "on";
                                // Both callbacks dismiss this progress dialog before their isAdded
                                // check, so it closes even when the fragment has already left.
                                CustomProgressDialog.show(context);
                                apiAccessor.callPutCancellation(accountCancellationDto,  new MainThreadCallback() {
                                    @Override
                                    public void onFail(Exception e) {
                                        Log.w(LOG_TAG, "解約申請", e);
                                        CustomProgressDialog.dismissDialog();
                                        // A fragment detached before the answer (its activity
                                        // recreated) shows nothing.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        // Any failure to complete the request, as opposed to an
                                        // error code in the response, shows the retry-connection
                                        // message.
                                        CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_connection_retry)).show();
                                    }
                                    @Override
                                    public void onSuccess(JSONObject responseJsonObject) {
                                        CustomProgressDialog.dismissDialog();
                                        if (!isAdded()) {
                                            return;
                                        }
                                        // The response_code string picks the message. "200" shows
                                        // the success dialog, "400" asks to retry the connection,
                                        // "404" reports the id not found, and "412" shows the
                                        // settlement error. "500" and any other value show the
                                        // server error.
                                        switch(JsonUtil.getString(responseJsonObject, "response_code")) {
                                            case "200":
                                                // The account is reloaded only from this dialog's OK
                                                // button, so closing the dialog any other way leaves
                                                // the screen showing its old state.
                                                new AlertDialog.Builder(context)
                                                    .setMessage(ResourceUtil.getString(R.string.unregist_dialog_cancellation_success))
                                                    .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            updateStatus();
                                                        }
                                                    }).create().show();

                                                break;
                                            case "400":
                                                CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_connection_retry)).show();
                                                break;
                                            case "404":
                                                CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_id_not_found)).show();
                                                break;
                                            case "412":
                                                CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_app_settlement)).show();
                                                break;
                                            case "500":
                                                // fall through
                                            default:
                                                CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_server)).show();
                                                break;
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton(ResourceUtil.getString(R.string.dialog_button_cancel), null)
                        .create().show();
                }
            });
        } else {
            // ヘッダ「解約取消」設定
            headerText.setText(R.string.unstop_paid_service);

            // 解約実行テキスト非表示、「解約取消期限」テキスト表示
            textUnregistExecution.setVisibility(View.GONE);
            // The stored value is passed unchanged as the only argument to the
            // unregist_cancelable_time_limit format string.
            textCancelableTimeLimit.setText(String.format(ResourceUtil.getString(R.string.unregist_cancelable_time_limit), pref.getString("ACCOUNT_CANCELLATION_PAYMENT", "")));
            textCancelableTimeLimit.setVisibility(View.VISIBLE);

            // 「解約取消」ボタンイメージ設定
            if (pref.getString("ACCOUNT_PAYMENT_TYPE", "").equals("31")) {
                // 定額
                unregistButton.setImageResource(R.drawable.kaiyaku_torikeshi_btn);
            } else if (pref.getString("ACCOUNT_PAYMENT_TYPE", "").equals("32") ||
                       pref.getString("ACCOUNT_PAYMENT_TYPE", "").equals("33")) {
                // 長期、スマートフォンのみ
                unregistButton.setImageResource(R.drawable.kaiyaku_torikeshi_btn2);
            }

            // Same flow and response-code mapping as the cancel listener, but with the withdraw
            // title and button text, mode "off" and its own success message.
            unregistButton.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View v) {
                    new AlertDialog.Builder(context)
                            .setTitle(ResourceUtil.getString(R.string.unregist_cancel_dialog_title))
                            .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_unregist_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
                                    AccountCancellationDto accountCancellationDto = new AccountCancellationDto();
                                    accountCancellationDto.type = "payment";
                                    accountCancellationDto.mode = "off";
                                    CustomProgressDialog.show(context);
                                    apiAccessor.callPutCancellation(accountCancellationDto,  new MainThreadCallback() {
                                        @Override
                                        public void onFail(Exception e) {
                                            Log.w(LOG_TAG, "解約取消申請", e);
                                            CustomProgressDialog.dismissDialog();
                                            // As in the cancel flow, a detached fragment shows no
                                            // dialog. getActivity and getString need the fragment
                                            // to be attached.
                                            if (!isAdded()) {
                                                return;
                                            }
                                            CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_connection_retry)).show();
                                        }
                                        @Override
                                        public void onSuccess(JSONObject responseJsonObject) {
                                            CustomProgressDialog.dismissDialog();
                                            if (!isAdded()) {
                                                return;
                                            }
                                            switch(JsonUtil.getString(responseJsonObject, "response_code")) {
                                                case "200":
                                                    new AlertDialog.Builder(context)
                                                        .setMessage(ResourceUtil.getString(R.string.unregist_cancel_dialog_cancellation_success))
                                                        .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                updateStatus();
                                                            }
                                                        }).create().show();
                                                break;
                                                case "400":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_connection_retry)).show();
                                                    break;
                                                case "404":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_id_not_found)).show();
                                                    break;
                                                case "412":
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_app_settlement)).show();
                                                    break;
                                                case "500":
                                                    // fall through
                                                default:
                                                    CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_server)).show();
                                                    break;
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(ResourceUtil.getString(R.string.dialog_button_cancel), null)
                            .create().show();
                }
            });
        }
    }

    // アカウント情報更新API
    private void updateStatus() {
        // Names of the account fields to fetch; AccountStatusDto carries them to
        // callGetAccountInfoApi.
        final ArrayList<String> getValue = new ArrayList<>();
        getValue.add("user_id");
        getValue.add("status");
        getValue.add("payment_type");
        getValue.add("email");
        getValue.add("birthday");
        getValue.add("gender");
        getValue.add("permission");
        getValue.add("cancellation");
        getValue.add("plan_name");
        getValue.add("agreement_info");
        getValue.add("is_password");
        getValue.add("macaddress_regist_max");
        final AccountStatusDto accountStatusDto = new AccountStatusDto(getValue);
        // Captured before the call so the callbacks use this activity for their dialogs; once the
        // fragment detaches, getActivity returns null.
        final Activity activity = getActivity();
        ApiAccessorImpl accessorImpl = ApiAccessorImpl.getInstance();

        //プログレスダイアログ表示
        CustomProgressDialog.show(getActivity());

        accessorImpl.callGetAccountInfoApi(accountStatusDto, new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                //プログレスダイアログ非表示
                CustomProgressDialog.dismissDialog();
                // On failure the screen stays as it is, and only a communication-error dialog
                // appears.
                CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.communication_error)).show();
            }

            @Override
            public void onSuccess(JSONObject response) {
                //プログレスダイアログ非表示
                CustomProgressDialog.dismissDialog();

                // saveAccount runs before the status code is checked, so it is called whatever
                // code came back.
                ClientStatusVo clientStatusVo = new ClientStatusVo(response);

                clientStatusVo.saveAccount();
                String responseCode = clientStatusVo.getStatus_code();

                // Both 200 and 201 count as success. The menu is refreshed through the static
                // MenuListFragment.fragment reference, and the screen is popped only while still
                // attached.
                if(responseCode.equals("200") || responseCode.equals("201")) {

                    MenuListFragment.fragment.updateMenuList();
                    if (isAdded()) {
                        getFragmentManager().popBackStack();
                    }
                } else if (responseCode.equals("404")) {
                    // "404" and every other code show the same unknown-error message and keep this
                    // screen open.
                    CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_unknown)).show();
                } else {
                    CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_unknown)).show();
                }
            }
        });
    }
}
