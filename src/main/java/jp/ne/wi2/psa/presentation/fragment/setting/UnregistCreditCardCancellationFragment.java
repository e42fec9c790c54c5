/*
 * Screen that withdraws a pending cancellation request for the payment service. Pressing its
 * button sends an AccountCancellationDto with type "payment" and mode "off" through
 * callPutCancellation, with a progress dialog shown during the call. When the call finishes, the
 * progress dialog is dismissed and the response code picks a dialog. For "200", a confirmation
 * whose OK button pops back to the previous fragment; for other codes, an error alert. The context
 * saved in onAttach is used for the progress dialog and the confirmation dialog, so onAttach must
 * run before the button can be pressed.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.service.facade.dto.regist.AccountCancellationDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/********************************************************
 * 金融決済サービスの解約申請の画面
 *******************************************************/

public class UnregistCreditCardCancellationFragment extends Fragment {
    /** ログ用のタグ **/
    private static final String LOG_TAG = UnregistCreditCardCancellationFragment.class.getSimpleName();

    /**
     * Set in onAttach. Unlike the error dialogs, the progress and success dialogs use this field
     * directly, without checking getActivity.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_unregist_credit_cancellation, container, false);

        ((CustomTextView) v.findViewById(R.id.unregist_credit_cancellation_header).findViewById(R.id.header_title)).setText(R.string.unregist_credit_cancellation_header);
        /* 戻るボタン */
        v.findViewById(R.id.unregist_credit_cancellation_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                /* 前のフラグメントに戻る */
                getFragmentManager().popBackStack();
            }
        });

        /* 解約申請解除ボタン */
        CustomImageButton unregistCancellationButton = v.findViewById(R.id.unregist_credit_cancellation_button);
        unregistCancellationButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // The same accessor instance is fetched on each click.
                ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();

                /* 解約申請 パラメータ */
                AccountCancellationDto param = new AccountCancellationDto();
                // These two values make up the request that withdraws the cancellation request
                // rather than filing one.
                param.type = "payment";
                param.mode = "off";

                /* ダイアログ表示*/
                CustomProgressDialog.show(context);

                /* 解約申請の解除 */
                apiAccessor.callPutCancellation(param,  new MainThreadCallback() {
                    // On failure a log entry is written and the server-error alert is shown.
                    @Override
                    public void onFail(Exception error) {
                        Log.e(LOG_TAG, "解約申請解除",  error);
                        CustomProgressDialog.dismissDialog();
                        // The alert is skipped if the activity is gone or destroyed, but the log
                        // entry and the dismissal of the progress dialog still happen.
                        if(getActivity() != null && !getActivity().isDestroyed()) {
                            CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_server)).show();
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        CustomProgressDialog.dismissDialog();
                        /* response_code */
                        String result = JsonUtil.getString(response, "response_code");

                        /* レスポンス処理 */
                        AlertDialog alertDialog;
                        // The response code is mapped in two steps: string to index, then index to
                        // dialog. For example, "412" gives 3 and shows error_app_settlement. "500"
                        // gives 4, which has no case of its own, so it reaches default and shows
                        // error_server, the same as an unlisted code such as "503", which gives
                        // -1.
                        int resultCode;
                        switch(result){
                            case "200": resultCode = 0; break;
                            case "400": resultCode = 1; break;
                            case "404": resultCode = 2; break;
                            case "412": resultCode = 3; break;
                            case "500": resultCode = 4; break;
                            default: resultCode = -1; break;
                        }
                        switch(resultCode) {
                            case 0:
                                // The success dialog is built with the stored context instead of
                                // CustomAlertDialog and has only an OK button. Its title states
                                // that the withdrawal went through.
                                alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(R.string.unregist_credit_cancellation_dialog_title)
                                        .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK leaves this screen by popping the back stack,
                                                // so the user returns to the previous fragment.
                                                getFragmentManager().popBackStack();
                                            }
                                        }).create();
                               alertDialog.show();
                               break;
                                 /* パラメータエラー */
                            case 1:
                                // Each error case repeats the activity check so that no dialog is
                                // shown after the screen has left its activity.
                                if(getActivity() != null && !getActivity().isDestroyed()) {
                                    CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_parameter)).show();
                                }
                                break;
                            case 2:
                                if(getActivity() != null && !getActivity().isDestroyed()) {
                                    CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_id_not_found)).show();
                                }
                                break;
                            case 3:
                                if(getActivity() != null && !getActivity().isDestroyed()) {
                                    CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_app_settlement)).show();
                                }
                                break;
                                /* その他エラー */
                            default:
                                if(getActivity() != null && !getActivity().isDestroyed()) {
                                    CustomAlertDialog.createDefaultDialog(getActivity(), getString(R.string.error_server)).show();
                                }
                                break;
                        }
                    }
                });
            }
        });

        return v;
    }

    /**
     * onAttach runs before onCreateView, so the context field is set before the button listener
     * can use it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
