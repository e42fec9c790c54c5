/*
 * Lets a user revive an account tied to a business customer. The set button tracks a Repro event,
 * shows a progress dialog and calls the account revival API. A "200" reply with a non-empty
 * service_id sets hasRevivalSucceeded, then starts a master message fetch for that service and an
 * account info refresh without waiting between them. Every callback is an ApiCallback, whose
 * handleSucceeded and handleFailed close the progress dialog and show an alert. While
 * hasRevivalSucceeded is true, that alert's button pops this screen and, once the back stack
 * changes, opens the user info change screen; otherwise the alert just closes.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.service.logic.vo.api.MasterVo;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

public class ForBusinessAssociatedCustomerFragment extends Fragment {
    /**
     * Key that is looked up, as a string, in the messages returned by the master message API; the
     * matching body becomes the alert text after revival.
     */
    private static final int MESSAGE_ID = 5;
    private static final String LOG_TAG = ForBusinessAssociatedCustomerFragment.class.getSimpleName();

   //復活が成功したかどうかを保持するフラグ。成功したかどうかは最初のapiの結果から判断
    private Boolean hasRevivalSucceeded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_for_business_associated_customer, container, false);
        CustomTextView headerTitle = view.findViewById(R.id.for_business_associated_customer_header).findViewById(R.id.header_title);
        headerTitle.setText(R.string.for_business_associated_customer);
        view.findViewById(R.id.for_business_associated_customer_header)
                .findViewById(R.id.header_back_button)
                .setOnClickListener(new CustomOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        // Refreshes the menu list before leaving, the same step the success dialog
                        // takes before its own pop.
                        MenuListFragment.fragment.updateMenuList();
                        getFragmentManager().popBackStack();
                    }
                });
        view.findViewById(R.id.set_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                ReproHelper.shared().track(REvent.RevivalBusinessAssociatedCustomerAccount.ACTION_REVIVAL_BUSINESS_ASSOCIATED_CUSTOMER_ACCOUNT);
                // The progress dialog is closed in ApiCallback.handleResult, which this request
                // reaches on failure, on a non-200 code, or through the message fetch it starts.
                CustomProgressDialog.show(getActivity());
                revivalAccount();
            }
        });
        return view;
    }

    private void revivalAccount() {
        //処理開始前必ずfalseにする。すでにtrueとなっている場合も想定されるため
        hasRevivalSucceeded = false;
        ApiAccessorImpl.getInstance().callAccountRevivalApi(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                String responseCode = JsonUtil.getString(response, "response_code");
                // Only "200" counts as success; every other code goes to handleFailed, which shows
                // the alert chosen by toStringId.
                switch (responseCode) {
                    case "200":
                        String serviceId = JsonUtil.getString(response, "service_id");
                        // アカウント復活成功
                        if (!serviceId.isEmpty()) {
                            //復活が完了したことにより、trueとする
                            hasRevivalSucceeded = true;
                            // Both calls are issued without waiting for each other, so their
                            // replies can arrive in either order; only the message fetch shows an
                            // alert on success.
                            getMessageMaster(Integer.parseInt(serviceId), MESSAGE_ID);
                            updateAccount();
                        }
                        // アカウント復活失敗
                        else {
                            getMessageMaster(0, MESSAGE_ID);
                        }
                        break;
                    default:
                        handleFailed(responseCode);
                        break;
                }
            }
        });
    }

    private void updateAccount() {
        // Names the account fields that the info API should return; AccountStatusDto carries the
        // list in the request.
        ArrayList<String> responseParamList = new ArrayList<>();
        responseParamList.add("status"); // ステータス
        responseParamList.add("user_id"); // ユーザID
        responseParamList.add("cancellation"); // ユーザー解約情報
        responseParamList.add("period"); // 無料期間情報
        responseParamList.add("payment_type"); // 決済方式
        responseParamList.add("email"); // メールアドレス
        responseParamList.add("sns"); // ソーシャルアカウント
        responseParamList.add("birthday"); // 生年月日
        responseParamList.add("gender"); // 性別
        responseParamList.add("permission"); // サービス提供範囲
        responseParamList.add("service_domain"); // サービスドメイン
        responseParamList.add("menu_id"); // ユーザメニューID
        responseParamList.add("del_flag"); // 削除フラグ
        responseParamList.add("plan_name"); // プラン名
        responseParamList.add("agreement_info"); // 現行規約の同意状態
        responseParamList.add("past_sales_agree"); // 旧規約の同意状態
        responseParamList.add("agreement_info");
        responseParamList.add("is_password"); // パスワードの有無
        responseParamList.add("macaddress_regist_max"); //登録・接続可能アクセスポイントの最大数

        final AccountStatusDto dto = new AccountStatusDto(responseParamList);
        ApiAccessorImpl.getInstance().callGetAccountInfoApi(dto, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                final ClientStatusVo vo = new ClientStatusVo(response);
                final String responseCode = vo.getStatus_code();
                switch (responseCode) {
                    // Both "200" and "201" save the account through vo.saveAccount(). This path
                    // shows no alert and leaves the progress dialog to the message fetch started
                    // alongside it.
                    case "200":
                    case "201":
                        vo.saveAccount();
                        break;
                    default:
                        handleFailed(responseCode);
                        break;
                }
            }
        });
    }

    private void getMessageMaster(int serviceId, int messageId) {
        ApiAccessorImpl.getInstance().callMasterMessageApi(serviceId, 0, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                MasterVo vo = new MasterVo(response);
                final String responseCode = vo.getStatus_code();
                switch (responseCode) {
                    case "200":
                        String messageIdString = String.valueOf(messageId);
                        // A missing key is not treated as an error: handleSucceeded is still
                        // called, with null as the message.
                        if (vo.getMessages().containsKey(messageIdString)) {
                            handleSucceeded(vo.getMessage(messageIdString).getBody());
                        } else {
                            handleSucceeded(null);
                        }
                        break;
                    default:
                        handleFailed(responseCode);
                        break;
                }
            }
        });
    }

    /**
     * Non-static inner class, so every API reply reads and writes the fragment's
     * hasRevivalSucceeded and uses its activity. Subclasses supply only onSuccess; a transport
     * failure goes to handleFailed(null), which toStringId turns into error_connection_retry.
     */
    private abstract class ApiCallback extends MainThreadCallback {
        @Override
        public void onFail(Exception e) {
            handleFailed(null);
        }

        /**
         * API呼び出し成功時の処理。
         */
        protected void handleSucceeded(String message) {
            handleResult(true, message, null);
        }

        /**
         * API呼び出し失敗時の処理。
         */
        protected void handleFailed(String responseCode) {
            handleResult(false, null, responseCode);
        }

        /**
         * 処理後の共通処理
         *
         * @param succeeded    成功か否か
         * @param message      成功時のお知らせ内容
         * @param responseCode 失敗時のレスポンスコード
         */
        private void handleResult(final Boolean succeeded, final String message, final String responseCode) {
            // The progress dialog is closed before the activity check, so it goes away even when
            // no alert can be shown.
            CustomProgressDialog.dismissDialog();
            if (!isActivityValid()) {
                return;
            }
            if (succeeded) {
                showAlertWithMessage(message);
            } else {
                showAlertWithResponseCode(responseCode);
            }
        }

        private Boolean isActivityValid() {
            return null != getActivity() && !getActivity().isDestroyed();
        }

        private void showAlertWithResponseCode(String responseCode) {
            showAlertWithMessage(ResourceUtil.getString(toStringId(responseCode)));
        }

        private void showAlertWithMessage(String message) {
            // Uses the flag as it is when the dialog is built. Only the first such dialog to be
            // dismissed navigates; it clears the flag so any other one just closes.
            DialogInterface.OnClickListener onClickListener = hasRevivalSucceeded ? new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!hasRevivalSucceeded) {
                        return;
                    }
                    hasRevivalSucceeded = false;
                    // The manager is kept in a field so the listener can later remove itself from
                    // the same instance. The listener is added before popBackStack() so that the
                    // pop it schedules is seen.
                    fragmentManager = getFragmentManager();
                    fragmentManager.addOnBackStackChangedListener(backStackChangedListener);
                    MenuListFragment.fragment.updateMenuList();
                    fragmentManager.popBackStack();
                }
            } : null;
            CustomAlertDialog.createDefaultDialog(getActivity(), message, onClickListener).show();
        }

        /**
         * Set only when a success dialog is clicked and then read by backStackChangedListener;
         * each ApiCallback instance has its own.
         */
        private FragmentManager fragmentManager;

        // 画面を戻した後にユーザー情報変更画面へ遷移する
        private final FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Opens the user info change screen after the pop, then unregisters so that later
                // back stack changes do not open it again.
                MenuListFragment.fragment.transitToChangeUserInfo();
                fragmentManager.removeOnBackStackChangedListener(backStackChangedListener);
            }
        };

        /**
         * Maps a response code to an error message: null (from onFail) or an unlisted code such as
         * "400" gives error_connection_retry, "404" gives error_id_not_found, and "500" gives
         * error_server.
         */
        private int toStringId(String responseCode) {
            if (null == responseCode) {
                return R.string.error_connection_retry;
            } else {
                switch (responseCode) {
                    case "404":
                        return R.string.error_id_not_found;
                    case "500":
                        return R.string.error_server;
                    default:
                        return R.string.error_connection_retry;
                }
            }
        }

    }


}
