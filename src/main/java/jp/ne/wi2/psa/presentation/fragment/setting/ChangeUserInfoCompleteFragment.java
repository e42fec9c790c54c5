/*
 * Shows the user's registration information after a change, read back from the server instead of
 * from what was typed. onCreateView builds the view, wires the back button and starts
 * getAccountInfo, which requests a fixed list of account fields. On a 200 or 201 status the
 * response is saved through saveAccount and shown by setViewData; any other status, or a network
 * failure, shows an error dialog. The back button posts KEY_UPDATED = true under KEY_RESULT on the
 * parent FragmentManager and unwinds the back stack the same way the code entry screen does. The
 * two keys are public so ChangeUserInfoCodeFragment can post the same result.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * 変更完了
 */
public class ChangeUserInfoCompleteFragment extends Fragment {

    private static final String LOG_TAG = "ChangeUserInfoCompleteFragment";

    /**
     * Boolean key inside the result Bundle; this screen and the code entry screen both set it to
     * true.
     */
    public static final String KEY_UPDATED = "KEY_UPDATED";
    /**
     * Request key of the fragment result; a listener registered under this key on the same
     * FragmentManager receives the Bundle.
     */
    public static final String KEY_RESULT = "KEY_RESULT";

    /**
     * コンストラクタ
     */
    public ChangeUserInfoCompleteFragment () {
        // デフォルトコンストラクタ
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_user_info_complete, container, false);

        // The title and back button belong to the nested header layout, so they are looked up
        // inside change_user_info_header.
        CustomTextView headerTitle = view.findViewById(R.id.change_user_info_header).findViewById(R.id.header_title);
        headerTitle.setText(R.string.confirm_change_registration_information);
        View headerBackButton = view.findViewById(R.id.change_user_info_header).findViewById(R.id.header_back_button);
        headerBackButton.setVisibility(View.INVISIBLE);

        view.findViewById(R.id.back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // fragment result APIで親Fragmentに呼び出し成功であったことを返す
                Bundle result = new Bundle();
                result.putBoolean(KEY_UPDATED, true);
                // The result is posted before the pop, so the listening fragment gets it once it
                // is started again.
                getParentFragmentManager().setFragmentResult(KEY_RESULT, result);

                FragmentManager fm = getFragmentManager();
                int count = fm.getBackStackEntryCount();
                // Example: with entries [A, B, C] (count 3), entry 1 is B, and popping B
                // inclusively removes B and C, leaving A. With a count below 2, only the top entry
                // is popped.
                if (count >= 2) {
                    // 登録ユーザ情報表示画面より後に追加されたfragmentを削除すればいいので、
                    // 現在のfragmentを削除しつつ、操作画面より1つ下の画面まで戻る
                    FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(1);
                    fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    fm.popBackStack();
                }
            }
        });

        // The request starts while the view is still being built, and the response is used later
        // by setViewData, which reads getView and returns without drawing if the view no longer
        // exists.
        getAccountInfo();
        return view;
    }

    private void setViewData(ClientStatusVo clientStatusVo) {
        // A null view means the screen was left before the response arrived, so nothing is drawn.
        View view = getView();
        if(view == null) {
            return;
        }

        // 誕生日
        String birthdayText = "";
        // The birthday is split on '-': for example "1990-04-07" gives ["1990", "04", "07"], and
        // birthday_form is filled with 1990, 4 and 7. Any other number of parts leaves
        // birthday_text as the layout set it.
        String[] arrays = clientStatusVo.getBirthday().split("-");
        if(arrays.length == 3) {
            birthdayText = getString(R.string.birthday_form,
                    Integer.parseInt(arrays[0]),
                    Integer.parseInt(arrays[1].replaceFirst("^0+","")),
                    Integer.parseInt(arrays[2].replaceFirst("^0+","")));
            TextView birthday = view.findViewById(R.id.birthday_text);
            birthday.setText(birthdayText);
        }

        // メールアドレス
        TextView mail = view.findViewById(R.id.mailaddress_text);
        mail.setText(clientStatusVo.getEmail());

        // 性別
        String genderStr = ResourceUtil.getString(R.string.gender_none);
        // Only the exact strings "male" and "female" map to their labels; any other value shows
        // gender_none.
        if(clientStatusVo.getGender().equals("male")) {
            genderStr = ResourceUtil.getString(R.string.male);
        } else if(clientStatusVo.getGender().equals("female")) {
            genderStr = ResourceUtil.getString(R.string.female);
        }
        TextView gender = view.findViewById(R.id.gender_text);
        gender.setText(genderStr);

        String pw = "";
        // An is_password value of 1 shows the placeholder text and any other value leaves the
        // field blank; no password value is read from the response.
        if(clientStatusVo.getIs_password() == 1) {
            // パスワード
            pw = ResourceUtil.getString(R.string.change_user_info_dummy_password_replace);
        }
        TextView password = view.findViewById(R.id.password_text);
        password.setText(pw);

        // 利用状況の統計
        int statisticsStatusTextId;
        // Flags come back as strings and only "1" counts as on; any other value shows the off
        // text. The advertisement and campaign flags below follow the same rule.
        if(clientStatusVo.getAnalysis().equals("1")) {
            statisticsStatusTextId = R.string.agree_to_statistics;
        } else {
            statisticsStatusTextId = R.string.agree_to_statistics_off;
        }
        TextView statistics = view.findViewById(R.id.analysis_text);
        statistics.setText(ResourceUtil.getString(statisticsStatusTextId));

        // 広告表示
        int advertisementStatusTextId;
        if(clientStatusVo.getAdvertisement().equals("1")) {
            advertisementStatusTextId = R.string.agree_to_advertisement;
        } else {
            advertisementStatusTextId = R.string.agree_to_advertisement_off;
        }
        TextView advertisement = view.findViewById(R.id.advertisement_text);
        advertisement.setText(ResourceUtil.getString(advertisementStatusTextId));

        // アプリからの新着キャンペーン情報等
        int campaignInfoStatusTextId;
        if(clientStatusVo.getEmailPermission().equals("1")) {
            campaignInfoStatusTextId = R.string.change_user_info_send_mail_setting_campaign;
        } else {
            campaignInfoStatusTextId = R.string.change_user_info_send_mail_setting_campaign_off;
        }
        TextView campaign = view.findViewById(R.id.campaign_text);
        campaign.setText(ResourceUtil.getString(campaignInfoStatusTextId));
    }

    // region API通信

    private void getAccountInfo() {

        // アカウント情報の取得
        ArrayList<String> items = new ArrayList<>();
        // Names of the account fields to request; AccountStatusDto is built from this list and
        // passed to callGetAccountInfoApi.
        items.add("status");
        items.add("user_id");
        items.add("menu_id");
        items.add("payment_type");
        items.add("email");
        items.add("birthday");
        items.add("gender");
        items.add("permission");
        items.add("cancellation");
        items.add("plan_name");
        items.add("period");
        items.add("agreement_info");
        items.add("is_password");
        items.add("macaddress_regist_max");
        items.add("email_permission");
        AccountStatusDto accountDto = new AccountStatusDto(items);

        // The activity is captured once when the request starts, and the callbacks check and use
        // this same instance.
        Activity activity = getActivity();
        ApiAccessorImpl api = ApiAccessorImpl.getInstance();
        CustomProgressDialog.show(getActivity());
        api.callGetAccountInfoApi(accountDto, new MainThreadCallback() {
            @Override
            public void onFail(Exception ex) {
                // The progress dialog is closed first in both callbacks, so it never stays open
                // behind an error or the filled view.
                CustomProgressDialog.dismissDialog();
                // エラー画面表示
                if(activity != null && !activity.isDestroyed()) {
                    CustomAlertDialog.createDefaultDialog(
                            activity,
                            ResourceUtil.getString(
                                    R.string.communication_error
                            )).show();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                CustomProgressDialog.dismissDialog();
                ClientStatusVo message = new ClientStatusVo(result);
                // The status is compared as a string; 200 and 201 both count as success.
                switch (message.getStatus_code()) {
                    case "200":
                    case "201":
                        // saveAccount runs before setViewData, so the saved account is updated
                        // even when the view is gone and nothing is drawn.
                        message.saveAccount();
                        setViewData(message);
                        break;
                    case "404":
                        // 404 shows the same error_unknown message as the default branch.
                        if(activity != null && !activity.isDestroyed()) {
                            CustomAlertDialog
                                    .createDefaultDialog(activity, ResourceUtil.getString(R.string.error_unknown))
                                    .show();
                        }
                        break;
                    default:
                        if(activity != null && !activity.isDestroyed()) {
                            CustomAlertDialog.createDefaultDialog(
                                    activity,
                                    ResourceUtil.getString(R.string.error_unknown)
                            ).show();
                        }
                        break;
                }
            }
        });
    }
    // endregion
}
