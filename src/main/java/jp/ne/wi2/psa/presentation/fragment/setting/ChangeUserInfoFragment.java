/*
 * Shows the account's current details in an editable form (email, password, birthday, gender and
 * three opt-in flags) and hands the edited values as a UserParcelable to
 * ChangeUserInfoConfirmFragment. After the view is built, getAccountInfo requests the account
 * status. setAccountInfoToUI then fills the form from the reply, keeps the reply in loadData and
 * reapplies any draft kept in inputData. The send button first runs isViewEdited against loadData,
 * then getViewData validates and packs the form; a failed check shows a dialog and the screen
 * stays. When the account has a password, a placeholder is shown in the password field, and this
 * fragment's own TextWatcher swaps it for real input on the first edit.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.filter.PasswordFilter;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.common.util.ValidateUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.fragment.base.BaseInputFragment;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.parcelable.UserParcelable;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.view.CloseKeyboardMethod;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomEditText;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * Registers itself as the TextWatcher on both password fields, so onTextChanged receives edits
 * from either field and has to tell them apart.
 */
public class ChangeUserInfoFragment extends BaseInputFragment implements TextWatcher {
    private static final String LOG_TAG = "ChangeUserInfoFragment";
    private Context m_context;
    private CustomEditText m_emailText;
    private CustomEditText m_passwordText;
    private CustomEditText m_confirmPasswordText;
    private CustomTextView passwordWarningText;
    private CustomEditText m_userIdText;
    private CustomEditText m_planNameText;
    private CheckBox m_analysisCheckbox;
    private CheckBox m_advertisementCheckbox;
    private CheckBox m_campaignMailCheckbox;
    private Spinner m_genderSpinner;
    /**
     * True while the password field holds the placeholder text rather than user input; getViewData
     * sends no password while it is set, and onTextChanged clears it on the first edit.
     */
    private boolean m_isDummyPassword;
    private CustomTextView m_deleteUserInfoText;
    /**
     * Bundle keys for onSaveInstanceState; onCreateView reads the same keys back.
     */
    private static final String KEY_IS_DUMMY_PASSWORD = "m_isDummyPassword";
    private static final String KEY_USER_INFO = "KEY_USER_INFO";

    private CustomEditText m_period;
    private CustomEditText m_agreement_start;
    private LinearLayout m_period_layout;
    private LinearLayout m_agreement_start_layout;
    /**
     * Raw codes from the account reply: m_status is compared with "2", "3" and "4", and
     * m_payment_type with "11", "12" and "21", to choose which delete screen opens.
     */
    private String m_payment_type;
    private String m_status;
    private CustomImageButton m_sendButton;

    private CustomTextView birthDayText;
    /**
     * Birthday as "%d-%02d-%02d", so month 7 and day 3 are written as "07" and "03". It stays null
     * until a birthday is loaded, picked or restored, and isViewEdited compares it with the loaded
     * birthday string.
     */
    private String birthdayTextData;
    /**
     * Static, so one birthday value is shared by every instance of this fragment; onCreateView
     * resets it to the resource defaults each time a view is created.
     */
    private static int birthdayYear;
    private static int birthdayMonth;
    private static int birthdayDay;
    private AlertDialog birthdaySettingDialog;

    private boolean isWallet = false;
    /**
     * Whether the account had a password when loaded, or in a restored draft; it is copied into
     * the parcelable for the confirm screen.
     */
    private boolean isUsePassword = false;
    /**
     * Last form data pushed to the confirm screen. It survives state saves so the form can be
     * refilled on return, and is cleared once the confirm flow reports an update.
     */
    private UserParcelable inputData;
    /**
     * Last email error dialog, kept so onDestroyView can dismiss it.
     */
    private android.app.AlertDialog customAlertDialog;
    /**
     * Reply from the last successful account load. isViewEdited and getViewData compare the form
     * against it, and isViewEdited reports no edit while it is null.
     */
    private ClientStatusVo loadData;

    /**
     * Saves the placeholder flag and the last pushed draft; the draft key is skipped when nothing
     * was pushed yet, and onCreateView allows for that.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_DUMMY_PASSWORD, m_isDummyPassword);
        if (inputData != null) {
            outState.putParcelable(KEY_USER_INFO, inputData);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_user_info, container, false);
        // Restored values only seed fields here: setAccountInfoToUI later resets the placeholder
        // flag from the account and then applies inputData over the loaded values.
        if (savedInstanceState != null) {
            m_isDummyPassword = savedInstanceState.getBoolean(KEY_IS_DUMMY_PASSWORD, false);
            inputData = savedInstanceState.getParcelable(KEY_USER_INFO);
            // 入力データは保存されていない場合がある
            if (inputData != null) {
                isUsePassword = inputData.isUsePassword;
            }
        }

        CustomTextView title = view.findViewById(R.id.change_user_info_header).findViewById(R.id.header_title);
        title.setText(R.string.confirm_change_registration_information);

        View backButton = view.findViewById(R.id.change_user_info_header).findViewById(R.id.header_back_button);
        backButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // Refreshes the menu list through MenuListFragment's static instance before this
                // screen is popped.
                MenuListFragment.fragment.updateMenuList();
                popBackStack();
            }
        });

        // コンテキストを取得
        m_context = getActivity();

        m_userIdText = view.findViewById(R.id.user_id_text);
        m_planNameText = view.findViewById(R.id.contract_plan_name_text);
        m_sendButton = view.findViewById(R.id.regist_button);
        m_emailText = view.findViewById(R.id.name_text);
        m_passwordText = view.findViewById(R.id.password_text);
        m_confirmPasswordText = view.findViewById(R.id.password_form_confirm_text);
        m_genderSpinner = view.findViewById(R.id.gender_text);
        m_analysisCheckbox = view.findViewById(R.id.analysis_checkbox);
        m_advertisementCheckbox = view.findViewById(R.id.advertisement_checkbox);
        m_campaignMailCheckbox = view.findViewById(R.id.campaign_mail_checkbox);
        m_deleteUserInfoText = view.findViewById(R.id.delete_user_info);

        m_period_layout = view.findViewById(R.id.period_layout);
        m_period = view.findViewById(R.id.period_text);
        m_agreement_start_layout = view.findViewById(R.id.agreement_start_layout);
        m_agreement_start = view.findViewById(R.id.agreement_start_text);

        // パスワード入力欄にフィルタを設定
        PasswordFilter[] passwordFilters = new PasswordFilter[1];
        // One PasswordFilter instance is shared by both password fields.
        passwordFilters[0] = new PasswordFilter();
        m_passwordText.setFilters(passwordFilters);
        m_confirmPasswordText.setFilters(passwordFilters);

        passwordWarningText = view.findViewById(R.id.password_warning_msg_id);
        // Hidden until onTextChanged checks some typed text.
        passwordWarningText.setVisibility(View.GONE);

        m_deleteUserInfoText.setText(R.string.delete_user_info);
        m_deleteUserInfoText.setHighlight(true);

        CustomTextView usageOfCustomerInfoDetail = view.findViewById(R.id.usage_of_customer_info_detail);
        usageOfCustomerInfoDetail.setHtmlText(R.string.usage_of_customer_info_detail);

        m_deleteUserInfoText.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // m_status is set by setAccountInfoToUI. The link is hidden in getAccountInfo and
                // shown there again only for status 2 or 3. Status 4 picks a screen by payment
                // type, and any other status or payment code does nothing.
                switch (m_status) {
                    case "3":
                    case "2":
                        displayFragment(new DeleteUserInfoFragment());
                        break;

                    // 会員利用中の場合、支払い方法に応じて遷移する画面を変更
                    case "4":
                        if ("11".equals(m_payment_type) || "12".equals(m_payment_type)) {
                            displayFragment(new DeleteUserInfoWalletFragment());
                        } else if ("21".equals(m_payment_type)) {
                            displayFragment(new DeleteUserInfoCreditFragment());
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        // 生年月日入力
        Calendar.getInstance();
        // Resource defaults are the picker's starting date until an account birthday or a restored
        // draft replaces them.
        birthdayYear = ResourceUtil.getInteger(R.integer.default_birthday_year);
        birthdayMonth = ResourceUtil.getInteger(R.integer.default_birthday_month);
        birthdayDay = ResourceUtil.getInteger(R.integer.default_birthday_day);

        LinearLayout input_birthday = view.findViewById(R.id.input_birthday_layout);
        birthDayText = view.findViewById(R.id.birthday_form);
        final Context context = getActivity();
        // テキストを初期化
        birthDayText.setText("");
        input_birthday.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // A tap while a birthday dialog is already showing is ignored, so repeated taps
                // don't stack dialogs.
                if (birthdaySettingDialog != null && birthdaySettingDialog.isShowing()) {
                } else {
                    // DatePickerダイアログのインスタンスを生成
                    View view = getActivity().getLayoutInflater().inflate(R.layout.datepicker_dialog, null);

                    final DatePicker datePicker = view.findViewById(R.id.date_picker);

                    // 日付の初期値を設定
                    datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    // DatePicker months are zero-based while birthdayMonth is one-based: month 7
                    // is passed in as 6 and read back as getMonth() + 1. The max date set just
                    // above keeps future days out.
                    datePicker.init(birthdayYear, birthdayMonth - 1, birthdayDay, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(view);

                    builder.setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK writes the picked date back; Cancel leaves the shared
                            // birthday fields and both birthday texts unchanged.
                            birthdayYear = datePicker.getYear();
                            birthdayMonth = datePicker.getMonth() + 1;
                            birthdayDay = datePicker.getDayOfMonth();
                            birthDayText.setText(getString(R.string.birthday_form, birthdayYear, birthdayMonth, birthdayDay));
                            birthdayTextData = String.format("%d-%02d-%02d", birthdayYear, birthdayMonth, birthdayDay);
                        }
                    });

                    builder.setNegativeButton(ResourceUtil.getString(R.string.cancel), null);
                    birthdaySettingDialog = builder.create();
                    birthdaySettingDialog.show();
                }
            }
        });

        // 性別選択を押下したときにも選択肢を表示する
        LinearLayout input_gender = view.findViewById(R.id.input_gender_layout);
        input_gender.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // Tapping anywhere on the gender row opens the spinner's list, not just the
                // spinner itself.
                m_genderSpinner.performClick();
            }
        });

        // 背景クリック時は何もしない
        LinearLayout changeUserInfoLayout = view.findViewById(R.id.fragment_change_user_info_layout);
        changeUserInfoLayout.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
            }
        });

        //送信ボタンの処理
        m_sendButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // 1つでも編集していることを確認してから送信データを作成し、次のページに遷移
                if (isViewEdited()) {
                    // getViewData returns null after showing its own error dialog, and in that
                    // case nothing is pushed.
                    UserParcelable parcelable = getViewData();
                    if (parcelable != null) {
                        // The draft is kept before navigating so that onSaveInstanceState and a
                        // later setAccountInfoToUI can restore it when the user comes back.
                        inputData = parcelable;

                        ChangeUserInfoConfirmFragment f = ChangeUserInfoConfirmFragment.newInstance(inputData);
                        pushFragment(f);
                    }
                } else {
                    (CustomAlertDialog.createDefaultDialog(
                            getActivity(),
                            ResourceUtil.getString(R.string.change_user_info_input_error))).show();
                }
            }

        });

        // キーボードを閉じる処理を設定
        CloseKeyboardMethod.setupUI(view.findViewById(R.id.fragment_change_user_info_body_layout));

        // The confirm flow reports back under "KEY_RESULT". When "KEY_UPDATED" is true the draft
        // is dropped, so the next load shows the server's values instead of the old input. Passing
        // this fragment as lifecycle owner ties the listener to its lifecycle.
        getParentFragmentManager().setFragmentResultListener(
                "KEY_RESULT", this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        if (result.getBoolean("KEY_UPDATED")){
                            inputData = null;
                        }
                    }
                });

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The account is loaded on each view creation, after onCreateView has bound every view
        // that setAccountInfoToUI writes into.
        getAccountInfo();
    }

    private void getAccountInfo() {
        // Field names requested from the account API; they travel in the AccountStatusDto built
        // below.
        ArrayList<String> requesList = new ArrayList<>();
        requesList.add("status");
        requesList.add("user_id");
        requesList.add("menu_id");
        requesList.add("payment_type");
        requesList.add("email");
        requesList.add("birthday");
        requesList.add("gender");
        requesList.add("permission");
        requesList.add("cancellation");
        requesList.add("plan_name");
        requesList.add("period");
        requesList.add("agreement_info");
        requesList.add("is_password");
        requesList.add("macaddress_regist_max");
        requesList.add("email_permission");
        final AccountStatusDto dto = new AccountStatusDto(requesList);
        // The activity is captured now and checked for null and destruction before the callback
        // shows any dialog.
        final Activity activity = getActivity();
        final ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();

        // 取得中はプログレスダイアログを表示
        CustomProgressDialog.show(m_context);
        // 一度非表示にしておく
        m_period_layout.setVisibility(View.GONE);
        // Hidden until a reply arrives, so after a failed load the date rows and the delete link
        // stay hidden.
        m_agreement_start_layout.setVisibility(View.GONE);
        m_deleteUserInfoText.setVisibility(View.GONE);

        apiAccessor.callGetAccountInfoApi(dto, new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                //通信失敗
                CustomProgressDialog.dismissDialog();
                // On failure loadData stays unset, so on a first load the send button reports that
                // nothing was edited.
                if (activity != null && !activity.isDestroyed()) {
                    (CustomAlertDialog.createDefaultDialog(
                            activity,
                            ResourceUtil.getString(R.string.communication_error))).show();
                }
            }

            @Override
            public void onSuccess(JSONObject jsonobject) {
                //通信成功（応答データをJSONObjectで受け取る）
                CustomProgressDialog.dismissDialog();

                ClientStatusVo vo = new ClientStatusVo(jsonobject);
                // Only 200 and 201 fill the form; 404 and every other code show the same
                // unknown-error dialog and leave loadData untouched.
                String status_code = vo.getStatus_code();

                // ステータスコードから結果を判断
                if (status_code.equals("200") || status_code.equals("201")) {
                    // アカウント情報を保存
                    vo.saveAccount();
                    setAccountInfoToUI(vo);

                } else if (status_code.equals("404")) {
                    if (activity != null && !activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(
                                activity,
                                ResourceUtil.getString(R.string.error_unknown)).show();
                    }
                } else {
                    if (activity != null && !activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(
                                activity,
                                ResourceUtil.getString(R.string.error_unknown)).show();
                    }
                }
            }
        });
    }

    private void setAccountInfoToUI(ClientStatusVo vo) {
        // Kept as the baseline that isViewEdited and getViewData compare against.
        this.loadData = vo;

        // メールアドレス
        m_emailText.setText(vo.getEmail());
        m_userIdText.setText(vo.getUser_id());
        m_planNameText.setText(vo.getPlan_name());

        // ステータス 2 or 3のみユーザー情報削除を有効化
        m_status = vo.getAccount_status();
        if ("3".equals(m_status) || "2".equals(m_status)) {
            m_deleteUserInfoText.setVisibility(View.VISIBLE);
        }

        // 生年月日を設定
        String[] birthdayTmp = vo.getBirthday().split("-");
        // Fields change only when the birthday splits into exactly three parts; otherwise the
        // earlier values stay. Leading zeros are stripped before parsing, so "07" becomes 7.
        if (birthdayTmp.length == 3) {
            birthdayYear = Integer.parseInt(birthdayTmp[0]);
            birthdayMonth = Integer.parseInt(birthdayTmp[1].replaceFirst("^0+", ""));
            birthdayDay = Integer.parseInt(birthdayTmp[2].replaceFirst("^0+", ""));
            birthDayText.setText(PSAApp.getInstance().getString(R.string.birthday_form, birthdayYear, birthdayMonth, birthdayDay));
            birthdayTextData = String.format("%d-%02d-%02d", birthdayYear, birthdayMonth, birthdayDay);
        }

        //  ステータス（トライアル期間中）の場合
        if ("2".equals(m_status)) {
            //フォーマット(yyyy-mm-dd)
            String period = vo.getPeriod();
            String[] periodTmp = period.split("-");
            // The trial end row is shown only when the period splits into three parts.
            if (periodTmp.length == 3) {
                int periodYear = Integer.parseInt(periodTmp[0]);
                int periodMonth = Integer.parseInt(periodTmp[1].replaceFirst("^0+", ""));
                int periodDay = Integer.parseInt(periodTmp[2].replaceFirst("^0+", ""));
                m_period_layout.setVisibility(View.VISIBLE);
                m_period.setText(PSAApp.getInstance().getString(R.string.period_text, periodYear, periodMonth, periodDay));
            }
            // The agreement start row stays hidden in the trial state.
            m_agreement_start_layout.setVisibility(View.GONE);

            //  ステータス（利用契約開始済み）の場合
        } else if ("4".equals(m_status)) {
            // 日付部分の"T"以降は除去する
            String agreement_start = vo.getAgreement_start();
            String[] agreementTmp = agreement_start.split("-");
            if (agreementTmp.length == 3) {
                int periodYear = Integer.parseInt(agreementTmp[0]);
                int periodMonth = Integer.parseInt(agreementTmp[1].replaceFirst("^0+", ""));
                // Only the year, month and day are read, so a last part such as "05T..." yields 5.
                int periodDay = Integer.parseInt(agreementTmp[2].replaceFirst("T(.)*", "").replaceFirst("^0+", ""));
                m_agreement_start_layout.setVisibility(View.VISIBLE);
                m_agreement_start.setText(PSAApp.getInstance().getString(R.string.agreement_start_text, periodYear, periodMonth, periodDay));
            }
            m_period_layout.setVisibility(View.GONE);
        } else {
            m_period_layout.setVisibility(View.GONE);
            m_agreement_start_layout.setVisibility(View.GONE);
        }

        // パスワードが設定されている場合はダミー文字列を表示(入力するとダミー文字列は入力文字列で真っ新になり更新されるので注意)
        if (AccountUtil.isPassword()) {
            // The placeholder is set before the watchers are attached below, so it does not reach
            // onTextChanged.
            m_passwordText.setText(ResourceUtil.getString(R.string.change_user_info_dummy_password));
            m_confirmPasswordText.setText("");
            m_isDummyPassword = true;
            isUsePassword = true;
        }
        else {
            m_passwordText.setText("");
            m_confirmPasswordText.setText("");
            m_isDummyPassword = false;
            isUsePassword = false;
        }
        // Attached after the initial texts are set, so only later changes, including those made by
        // setViewData, reach onTextChanged.
        m_passwordText.addTextChangedListener(this);
        m_confirmPasswordText.addTextChangedListener(this);
        // 性別を設定
        int spinnerIndex = getGenderSpinnerIndex(vo.getGender());
        if (spinnerIndex > -1) {
            m_genderSpinner.setSelection(spinnerIndex);
        }
        // 匿名データ送信許可
        if (vo.getAnalysis().equals("1")) {
            // These checkboxes are only set to checked here, never cleared, so a value other than
            // "1" leaves each box as the layout set it.
            m_analysisCheckbox.setChecked(true);
        }
        // 広告配信
        if (vo.getAdvertisement().equals("1")) {
            m_advertisementCheckbox.setChecked(true);
        }
        // メール配信許可
        if (vo.getEmailPermission().equals("1")) {
            m_campaignMailCheckbox.setChecked(true);
        }

        vo.getAgreement().equals("");
        // 渡ってきたデータをViewにセットする
        if (inputData != null) {
            // The draft is applied last so the user's earlier input overrides the freshly loaded
            // values.
            setViewData(inputData);
        }
    }




    /**
     * 受け取ったデータの設定
     * データがnullの場合は何もしない
     *
     * @param parcelable 設定するデータ
     */
    private void setViewData(UserParcelable parcelable) {
        if (parcelable == null) {
            return;
        }

        // email
        m_emailText.setText(parcelable.email);

        // 生年月日を設定
        birthdayYear = parcelable.birthdayYear;
        // Restores the shared birthday fields and both birthday texts exactly as they were when
        // the draft was made.
        birthdayMonth = parcelable.birthdayMonth;
        birthdayDay = parcelable.birthdayDay;
        birthDayText.setText(parcelable.birthdayText);
        birthdayTextData = parcelable.birthdayData;

        // 性別を設定
        int spinnerIndex = getGenderSpinnerIndex(parcelable.gender);
        if (spinnerIndex > -1) {
            m_genderSpinner.setSelection(spinnerIndex);
        }
        // These fields already have the watcher attached. With the placeholder flag set, the first
        // setText makes onTextChanged put the whole restored text into the password field and
        // clear the confirm field, which the next line fills again.
        if (parcelable.password != null && !parcelable.password.isEmpty()) {
            // password
            m_passwordText.setText(parcelable.password);
            m_confirmPasswordText.setText(parcelable.password);
        }

        // Flags are stored as 1 or 0; any value other than 1 leaves the box unchecked.
        m_analysisCheckbox.setChecked(parcelable.analysis == 1);

        // 広告配信
        m_advertisementCheckbox.setChecked(parcelable.advertisement == 1);

        // メール配信許可
        m_campaignMailCheckbox.setChecked(parcelable.emailPermission == 1);
    }

    /**
     * Maps the account's "male" and "female" codes to the localized spinner labels and looks up
     * any other value as given. For example, "female" becomes the female label and then that
     * label's position in gender_spinner_values.
     */
    private int getGenderSpinnerIndex(String genderText) {
        List<String> genderList =
                Arrays.asList(PSAApp.getInstance().getResources().getStringArray(R.array.gender_spinner_values));
        if (genderText.equals("male")) {
            genderText = ResourceUtil.getString(R.string.male);
        } else if (genderText.equals("female")) {
            genderText = ResourceUtil.getString(R.string.female);
        }
        // Returns -1 when the label is not in the list; both callers then leave the selection as
        // it is.
        return genderList.indexOf(genderText);
    }

    /**
     * Packs the form into a parcelable for the confirm screen, or returns null after an error
     * dialog when the password pair or the email fails validation. It reads loadData, which is set
     * whenever the send button gets here, because isViewEdited has already returned true.
     */
    private UserParcelable getViewData() {
        UserParcelable parcelable = new UserParcelable();

        String password = m_passwordText.getText().toString();
        String confirmPassword = m_confirmPasswordText.getText().toString();
        // パスワードが未入力か、ダミーのままの場合
        if ((password.length() == 0 && confirmPassword.length() == 0) || m_isDummyPassword) {
            // 変更時はpasswordを送信しない
            parcelable.password = null;
        } else {
            // パスワード、確認用パスワードが正しいかどうかを判定
            String errorMsg =
                    ValidateUtil.isRightPassword(password, confirmPassword, getActivity());

            // errorMsgが存在する場合エラーの内容をダイアログへ表示
            if (StringUtil.isNotBlank(errorMsg) && getActivity() != null && !getActivity().isDestroyed()) {
                (CustomAlertDialog.createDefaultDialog(getActivity(), errorMsg)).show();
                return null;
            }

            // 問題なければそのままパスワードをセット
            parcelable.password = password;
        }

        String email = m_emailText.getText().toString();
        // A blank email is checked only when it differs from the loaded one (an account may have
        // none); isRightEmail refuses an empty or malformed address.
        if (StringUtil.isNotBlank(email) || !email.equals(loadData.getEmail())) {
            if (!isRightEmail(email,getActivity())) {
                return null;
            }
        }

        // Compared with the loaded email so the confirm screen knows whether the address changed;
        // a blank field against a blank loaded email counts as unchanged.
        parcelable.isMailAddressChanged = !m_emailText.getText().toString().equals(loadData.getEmail());
        parcelable.isUsePassword = this.isUsePassword;
        parcelable.email = email;

        // parcelableに生誕日を渡す
        parcelable.birthdayText = birthDayText.getText().toString();
        parcelable.birthdayData = birthdayTextData;
        parcelable.birthdayYear = birthdayYear;
        parcelable.birthdayMonth = birthdayMonth;
        parcelable.birthdayDay = birthdayDay;

        // Gender is stored as the label shown in the spinner, not the "male"/"female" code read
        // from the account.
        parcelable.gender = m_genderSpinner.getSelectedItem().toString();
        // 匿名データ送信許可
        parcelable.analysis = m_analysisCheckbox.isChecked() ? 1 : 0;
        // 広告配信
        parcelable.advertisement = m_advertisementCheckbox.isChecked() ? 1 : 0;
        // メール配信許可
        parcelable.emailPermission = m_campaignMailCheckbox.isChecked() ? 1 : 0;

        return parcelable;
    }

    /**
     * Returns true at the first difference from loadData, checked in this order: email, birthday,
     * gender, password fields, then the three flags.
     */
    private boolean isViewEdited() {
        if (loadData == null) {
            return false;
        }

        // メールアドレスの変更チェック
        if (!m_emailText.getText().toString().equals(loadData.getEmail())) {
            return true;
        }
        // 生年月日の変更チェック
        if (birthdayTextData != null && !birthdayTextData.equals(loadData.getBirthday())) {
            // A null birthdayTextData means no birthday was loaded, picked or restored, so it
            // cannot count as a change.
            return true;
        }

        // 性別の変更チェック
        String gender = m_genderSpinner.getSelectedItem().toString();
        // Only the codes "none", "male" and "female" are compared; for any other loaded code the
        // gender never counts as changed.
        if (loadData.getGender().equals("none") && !gender.equals(ResourceUtil.getString(R.string.gender_none))) {
            return true;
        } else if (loadData.getGender().equals("male") && !gender.equals(ResourceUtil.getString(R.string.male))) {
            return true;
        } else if (loadData.getGender().equals("female") && !gender.equals(ResourceUtil.getString(R.string.female))) {
            return true;
        }

        // パスワードエリアのチェック
        String password = m_passwordText.getText().toString();
        String confirmPassword = m_confirmPasswordText.getText().toString();
        // パスワードが未入力でない場合
        if (!(password.length() == 0 && confirmPassword.length() == 0)) {
            // パスワード設定しておらず画面に何か入力された場合
            if (!AccountUtil.isPassword()) {
                // With no password on the account, any text in either field counts as an edit.
                return true;
            }

            // パスワードが変更されているかチェック（ダミーのままか、未入力ならそのまま変更なし）
            if (!m_passwordText.getText().toString().equals(ResourceUtil.getString(R.string.change_user_info_dummy_password))) {
                // With a password on the account, anything but the untouched placeholder counts.
                // Deleting the placeholder leaves both fields empty, which the outer check treats
                // as unchanged.
                return true;
            }
        }

        // 匿名データ送信許可
        String analysisData = m_analysisCheckbox.isChecked() ? "1" : "0";
        // 広告配信
        String adData = m_advertisementCheckbox.isChecked() ? "1" : "0";
        // メール配信許可
        String campaignData = m_campaignMailCheckbox.isChecked() ? "1" : "0";

        // No change only when all three flags equal the loaded "1"/"0" strings.
        if (!(loadData.getAnalysis().equals(analysisData) && loadData.getAdvertisement().equals(adData) && loadData.getEmailPermission().equals(campaignData))) {
            return true;
        }

        // いずれも変更なし
        return false;
    }

    /**
     * 各種画面遷移処理
     *
     * @param f 切替先フラグメント
     */

    private void pushFragment(Fragment f) {
        // Replaces the menu container and adds the change to the back stack so Back returns here;
        // pop animations slide in from the left, unlike displayFragment.
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fManager.beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right)
                .replace(R.id.menu_container, f)
                .addToBackStack(null)
                .commit();
    }

    private void displayFragment(Fragment f) {
        // Same transaction as pushFragment except every enter and exit slides right; it opens the
        // delete screens.
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fManager.beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_right,
                R.anim.slide_in_right,
                R.anim.slide_out_right)
                .replace(R.id.menu_container, f)
                .addToBackStack(null)
                .commit();
    }

    //パスワードフィールドの入力欄の動作
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 入力欄の初期動作
        if (m_isDummyPassword) {
            // ダミーパスワード中は何も入力できない状態にして、適当な1文字入れた段階でクリアするようにする
            m_isDummyPassword = false;

            // The flag is cleared first because the setText calls below fire this watcher again,
            // and the nested calls then take the checking branch. Only the characters just
            // inserted are kept, so typing one letter over the placeholder leaves that letter and
            // empties the other field.
            CharSequence first = s.subSequence(start, start + count);
            // Compares the hash code of the changed text with the password field's text to tell
            // which of the two fields fired.
            if (s.hashCode() == m_passwordText.getText().hashCode()) {
                m_passwordText.setText(first);
                m_passwordText.setSelection(first.length());
                m_confirmPasswordText.setText(null);
                m_confirmPasswordText.setSelection(0);
            } else {
                m_confirmPasswordText.setText(first);
                m_confirmPasswordText.setSelection(first.length());
                m_passwordText.setText(null);
                m_passwordText.setSelection(0);
            }
        }
        // パスワード入力に対する判定
        else {
            // Shown when matchPasswordRequirements returns true for the current text of whichever
            // field changed, and hidden otherwise.
            final boolean result = ValidateUtil.matchPasswordRequirements(s.toString());
            if (result) {
                passwordWarningText.setVisibility(View.VISIBLE);
            } else {
                passwordWarningText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unused TextWatcher callbacks; only onTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    /**
     * Returns false for an empty or malformed address and shows the same email_is_not message for
     * both. The dialog is stored so onDestroyView can close it; with no live activity it returns
     * false without a dialog.
     */
    public boolean isRightEmail(String mail, Activity activity) {
        if (TextUtils.isEmpty(mail)) {
            if (activity != null && !activity.isDestroyed()) {
                customAlertDialog = (CustomAlertDialog.createDefaultDialog(
                        activity,
                        ResourceUtil.getString(R.string.email_is_not)));
                customAlertDialog.show();
            }
            return false;
        } else if (!ValidateUtil.isEmail(mail)) {
            if (activity != null && !activity.isDestroyed()) {
                customAlertDialog = (CustomAlertDialog.createDefaultDialog(
                        activity,
                        ResourceUtil.getString(R.string.email_is_not)));
                customAlertDialog.show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // Closes any email error dialog still open so it does not outlive the view it was shown
        // over.
        if (customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
        super.onDestroyView();
    }
}
