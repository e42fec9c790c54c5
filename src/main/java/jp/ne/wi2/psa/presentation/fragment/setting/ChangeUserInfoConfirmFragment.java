/*
 * Shows the edited registration information for confirmation and sends it to the server.
 * newInstance stores the edited UserParcelable in the arguments, and onViewCreated shows it and
 * keeps it in inputData. The register button records a tracking event and calls saveUserInfo,
 * which copies inputData into an AccountDto and passes it to callUpdateAccountApi. On a 200
 * response the birthday and gender are given to ReproHelper, and moveNextView opens the code entry
 * screen when the mail address changed, or the completion screen otherwise. Responses 412, 404 and
 * 400 each get their own message, any other response gets a retry message, and the back button
 * just pops this screen.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.consts.RUserProfile;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.service.facade.dto.parcelable.UserParcelable;
import jp.ne.wi2.psa.service.facade.dto.regist.AccountDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * 登録ユーザ情報変更確認画面
 */
public class ChangeUserInfoConfirmFragment extends Fragment {

    private static final String LOG_TAG = "ChangeUserInfoConfirmFragment";

    /**
     * Argument key shared by newInstance and onViewCreated.
     */
    private static final String KEY_USER_INFO = "KEY_USER_INFO";
    /**
     * Set by setViewData and read by saveUserInfo and moveNextView. saveUserInfo reads it without
     * a null check, so the register button needs a fragment created through newInstance with a
     * non-null user.
     */
    private UserParcelable inputData;

    /**
     * コンストラクタ
     */
    public ChangeUserInfoConfirmFragment () {
        // デフォルトコンストラクタ
    }

    /**
     * 変更後の情報が格納されたパラメータを引数にとるファクトリメソッド
     * @param userParcelable ユーザ情報
     * @return {@link ChangeUserInfoConfirmFragment}
     */
    public static ChangeUserInfoConfirmFragment newInstance (UserParcelable userParcelable) {
        // The edited data goes into the arguments Bundle so it survives the framework recreating
        // the fragment through the no-argument constructor.
        ChangeUserInfoConfirmFragment fragment = new ChangeUserInfoConfirmFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_USER_INFO, userParcelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_user_info_confirm, container, false);

        CustomTextView headerTitle = view.findViewById(R.id.change_user_info_header).findViewById(R.id.header_title);
        headerTitle.setText(R.string.confirm_change_registration_information);
        View headerBackButton = view.findViewById(R.id.change_user_info_header).findViewById(R.id.header_back_button);
        // INVISIBLE hides the header back button but keeps its space; the body back button is used
        // instead.
        headerBackButton.setVisibility(View.INVISIBLE);

        view.findViewById(R.id.regist_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
            // The event is tracked on every tap, before the request, so it counts attempts and not
            // accepted changes.
            ReproHelper.shared().track(REvent.ChangeUserInfo.ACTION_CHANGE_USER_INFO_CHANGE);
            saveUserInfo();
            }
        });

        view.findViewById(R.id.back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // Pops only this screen, returning to the screen that pushed it.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments or no user, nothing is shown and inputData stays null.
        Bundle bundle = getArguments();
        if(bundle != null) {
            UserParcelable user = bundle.getParcelable(KEY_USER_INFO);
            if(user != null) {
                setViewData(view, user);
            }
        }
    }

    private void setViewData(View view, UserParcelable user) {
        inputData = user;

        // メールアドレス
        TextView mail = view.findViewById(R.id.mailaddress_text);
        mail.setText(user.email);

        // 誕生日
        TextView birthday = view.findViewById(R.id.birthday_text);
        // birthdayText is the form used for display; saveUserInfo sends birthdayData instead.
        birthday.setText(user.birthdayText);

        // 性別
        TextView gender = view.findViewById(R.id.gender_text);
        // gender holds the display string, which saveUserInfo maps back to "male", "female" or
        // "none".
        gender.setText(user.gender);

        String pw = "";
        // The placeholder appears if the account already uses a password or a new one was entered;
        // the password itself is never put on screen.
        if(user.isUsePassword || user.password != null) {
            // パスワード
            pw = ResourceUtil.getString(R.string.change_user_info_dummy_password_replace);
        }
        TextView password = view.findViewById(R.id.password_text);
        password.setText(pw);

        // 利用状況の統計
        int statisticsStatusTextId;
        // These flags are ints compared with 1; any other value shows the off text. The
        // advertisement and email flags below follow the same rule.
        if(user.analysis == 1) {
            statisticsStatusTextId = R.string.agree_to_statistics;
        } else {
            statisticsStatusTextId = R.string.agree_to_statistics_off;
        }
        TextView statistics = view.findViewById(R.id.analysis_text);
        statistics.setText(ResourceUtil.getString(statisticsStatusTextId));

        // 広告表示
        int advertisementStatusTextId;
        if(user.advertisement == 1) {
            advertisementStatusTextId = R.string.agree_to_advertisement;
        } else {
            advertisementStatusTextId = R.string.agree_to_advertisement_off;
        }
        TextView advertisement = view.findViewById(R.id.advertisement_text);
        advertisement.setText(ResourceUtil.getString(advertisementStatusTextId));

        // アプリからの新着キャンペーン情報等
        int campaignInfoStatusTextId;
        if(user.emailPermission == 1) {
            campaignInfoStatusTextId = R.string.change_user_info_send_mail_setting_campaign;
        } else {
            campaignInfoStatusTextId = R.string.change_user_info_send_mail_setting_campaign_off;
        }
        TextView campaign = view.findViewById(R.id.campaign_text);
        campaign.setText(ResourceUtil.getString(campaignInfoStatusTextId));
    }

    /**
     * 次の画面に遷移する
     */
    private void moveNextView() {
        FragmentActivity activity = getActivity();
        // Returns without moving on when the response arrives after the activity was destroyed.
        if(activity == null || activity.isDestroyed()) {
            return;
        }
        // With a null inputData no screen is opened, and the user stays on the confirmation
        // screen.
        if( inputData != null ) {
            // メールアドレス変更の場合は認証コード入力画面、そうでない場合は変更完了画面
            if(inputData.isMailAddressChanged) {
                // The same inputData is passed on so the code entry screen can show the new
                // address.
                pushFragment(ChangeUserInfoCodeFragment.newInstance(inputData));
            } else {
                // 認証コード入力不要で「変更完了画面」表示
                pushFragment(new ChangeUserInfoCompleteFragment());
            }
        }
    }

    /**
     * ユーザ情報を保存
     */
    private void saveUserInfo() {

        // Copies the confirmed input into the request DTO; birthday uses the data form, not the
        // display text.
        AccountDto accountDto =new AccountDto();
        accountDto.password     = inputData.password;
        accountDto.email        = inputData.email;
        accountDto.birthday     = inputData.birthdayData;
        // Gender is mapped back by comparing it with the same display strings: text equal to
        // R.string.male becomes "male", text equal to R.string.female becomes "female", and
        // anything else, including gender_none, becomes "none".
        accountDto.gender       = inputData.gender.equals(ResourceUtil.getString(R.string.male))?"male":
                inputData.gender.equals(ResourceUtil.getString(R.string.female))?"female":"none";
        accountDto.permission.analysis      = inputData.analysis;
        accountDto.permission.advertisement = inputData.advertisement;
        accountDto.email_permission         = inputData.emailPermission;
        // email_conf_flag is 1 when the address changed and 0 otherwise, the same condition
        // moveNextView uses to pick the next screen.
        accountDto.email_conf_flag        = inputData.isMailAddressChanged ?1 :0;

        // 登録情報更新APIを呼び出し
        callUpdateAccountApi(accountDto);
    }

    // region API通信

    private void callUpdateAccountApi(AccountDto dto) {
        ApiAccessorImpl api = ApiAccessorImpl.getInstance();
        // Each callback closes this progress dialog first, before any alert or screen change.
        CustomProgressDialog.show(getActivity());
        api.callUpdateAccountApi(dto, new MainThreadCallback() {
            @Override
            public void onFail(Exception ex) {
                // API連携そのものに失敗した場合
                CustomProgressDialog.dismissDialog();
                if(getActivity() != null && !getActivity().isDestroyed()) {
                    CustomAlertDialog.createDefaultDialog(
                        getActivity(),
                        ResourceUtil.getString(
                            R.string.error_connection_retry
                        )
                    ).show();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                CustomProgressDialog.dismissDialog();
                FragmentActivity activity = getActivity();
                // The response code is compared as a string against literals such as "200".
                String responseCode = JsonUtil.getString(result, "response_code");
                if(responseCode.equals("200")) {
                    // Reproのユーザプロフィールを更新
                    if(StringUtil.isNotBlank(dto.birthday)){
                        ReproHelper.shared().setUserProfile(RUserProfile.Keys.BIRTHDAY, dto.birthday);
                    }
                    if(StringUtil.isNotBlank(dto.gender)){
                        ReproHelper.shared().setUserProfileGender(dto.gender);
                    }
                    // Navigation happens only on 200; every other code leaves the user here to
                    // correct the input or retry.
                    moveNextView();
                } else {
                    // 412 means the new address is already in use, so the user can go back and
                    // pick another one.
                    if(responseCode.equals("412")) {
                        if(activity != null && !activity.isDestroyed()) {
                            CustomAlertDialog.createDefaultDialog(
                                    activity,
                                    ResourceUtil.getString(R.string.error_already_used_email)
                            ).show();
                        }
                    } else if(responseCode.equals("404")) {
                        if(activity != null && !activity.isDestroyed()) {
                            CustomAlertDialog
                                    .createDefaultDialog(activity, ResourceUtil.getString(R.string.error_unknown))
                                    .show();
                        }
                    } else if(responseCode.equals("400")) {
                        // 400 shows a failed-change message instead of the generic one.
                        if(activity != null && !activity.isDestroyed()) {
                            CustomAlertDialog
                                    .createDefaultDialog(activity, ResourceUtil.getString(R.string.failed_change_user_info))
                                    .show();
                        }
                    } else {
                        // Any other code gets the same retry message as a network failure.
                        if(activity != null && !activity.isDestroyed()) {
                            CustomAlertDialog.createDefaultDialog(
                                    getActivity(),
                                    ResourceUtil.getString(
                                            R.string.error_connection_retry
                                    )
                            ).show();
                        }
                    }
                }
            }
        });
    }
    // endregion

    private void pushFragment(Fragment childFragment) {
        // commitAllowingStateLoss lets the transaction run even after the activity has saved its
        // state, for example when the response arrives while the app is in the background; the
        // step can then be lost if the activity is recreated.
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.menu_container, childFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
