/*
 * Shows the account-deletion screen and sends the cancellation request. onCreateView inflates the
 * layout, wires the header back button, and uses AccountUtil.isEconnectAccount() to show either
 * the econnect block or the free block; it fills their texts once layout happens.
 * setDeleteUserInfoButton then binds the delete button of that same block. The button opens a
 * confirmation dialog whose delete action sends type "agreement" and mode "on" through
 * ApiAccessorImpl.callPutCancellation. On response code "200" the app's default preferences are
 * cleared and a completion dialog leads to SplashActivity; the other handled codes show an error
 * dialog.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.AppsFlyerHelper;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.SplashActivity;
import jp.ne.wi2.psa.service.facade.dto.regist.AccountCancellationDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomTextView;
import jp.ne.wi2.psa.view.CustomWrapTextView;

import org.json.JSONObject;

public class DeleteUserInfoFragment extends Fragment {
    private static final String LOG_TAG = DeleteUserInfoFragment.class.getSimpleName();
    private CustomImageButton m_deleteUserInfoButton;
    /**
     * Root of the inflated layout; setDeleteUserInfoButton looks the button up in it, so it must
     * be assigned before that method is called.
     */
    private View view;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreateView");
        // attachToRoot is false because the fragment's container adds the returned view itself;
        // attaching it here as well would add it twice.
        view = inflater.inflate(R.layout.fragment_delete_user_info, container, false);

        // タイトル設定
        CustomTextView headerTitle = view.findViewById(R.id.delete_user_info_header).findViewById(R.id.header_title);
        headerTitle.setText(R.string.delete_user_info_title);

        // 戻るボタン設定
        View backButton = view.findViewById(R.id.delete_user_info_header).findViewById(R.id.header_back_button);
        backButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // getParentFragmentManager() throws IllegalStateException once the fragment is
                // detached, so this check makes a late click do nothing instead of crashing.
                if (isAdded()) {
                    getParentFragmentManager().popBackStack();
                }
            }
        });

        // 課金種別によって内容変更
        LinearLayout freeContent = view.findViewById(R.id.delete_user_info_free);
        LinearLayout econnectContent = view.findViewById(R.id.delete_user_info_econnect);
        CustomWrapTextView freeText1 = view.findViewById(R.id.delete_user_info_free_text1);
        CustomWrapTextView freeText2 = view.findViewById(R.id.delete_user_info_free_text2);
        // eコネクトユーザーの場合
        if (AccountUtil.isEconnectAccount()) {
            freeContent.setVisibility(View.GONE);
            econnectContent.setVisibility(View.VISIBLE);

            // Text is set from a global layout listener, so it is applied only after the view tree
            // has been laid out. The listener stays registered, so setText repeats on each later
            // layout pass. isAdded() is checked because getString() throws when the fragment has
            // no context.
            freeText1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isAdded()) {
                        freeText1.setText(getString(R.string.delete_9));
                    }
                }
            });

            freeText2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isAdded()) {
                        freeText2.setText(getString(R.string.delete_10));
                    }
                }
            });

            // This fragment sets econnectText3 and econnectText4 only in this branch, to delete_11
            // and delete_6.
            CustomWrapTextView econnectText3 = view.findViewById(R.id.delete_user_info_econnect_text3);
            econnectText3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isAdded()) {
                        econnectText3.setText(getString(R.string.delete_11));
                    }
                }
            });

            CustomWrapTextView econnectText4 = view.findViewById(R.id.delete_user_info_econnect_text4);
            econnectText4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isAdded()) {
                        econnectText4.setText(getString(R.string.delete_6));
                    }
                }
            });
        }
        // 通常課金ユーザーの場合
        else {
            // Mirrors the econnect branch with the two visibilities swapped, so exactly one of the
            // two blocks is shown.
            freeContent.setVisibility(View.VISIBLE);
            econnectContent.setVisibility(View.GONE);

            freeText1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isAdded()) {
                        freeText1.setText(getString(R.string.delete_1));
                    }
                }
            });

            freeText2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isAdded()) {
                        freeText2.setText(getString(R.string.delete_6));
                    }
                }
            });
        }

        setDeleteUserInfoButton();

        return view;
    }

    // ユーザ情報削除
    private void deleteUserPreference() {
        // Removes every key in the app's default SharedPreferences, not only the account keys;
        // commit() writes synchronously before returning.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * 解約・退会手続き
     */
    private void setDeleteUserInfoButton() {
        // Uses the same isEconnectAccount() check as onCreateView, so the bound button belongs to
        // the block that was made visible there.
        if (AccountUtil.isEconnectAccount()) {
            m_deleteUserInfoButton = view.findViewById(R.id.delete_user_info_econnect_btn);
        } else {
            m_deleteUserInfoButton = view.findViewById(R.id.delete_user_info_free_btn);
        }
        m_deleteUserInfoButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // Trial accounts get the cancellation_dialog_confirm_vpn message and others get
                // cancellation_dialog_confirm; the cancel button has no listener and just
                // dismisses the dialog.
                new AlertDialog.Builder(getActivity()).setMessage(
                        ResourceUtil.getString(AccountUtil.isTrialAccount() ? R.string.cancellation_dialog_confirm_vpn :
                                R.string.cancellation_dialog_confirm)).setPositiveButton(
                        ResourceUtil.getString(R.string.dialog_button_delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
                                // The request asks for cancellation with type "agreement" and mode
                                // "on"; onSuccess then branches on the response_code field of the
                                // reply.
                                AccountCancellationDto dto = new AccountCancellationDto();
                                dto.type = "agreement";
                                dto.mode = "on";
                                apiAccessor.callPutCancellation(dto, new MainThreadCallback() {
                                    @Override
                                    public void onFail(Exception e) {
                                        Log.e(LOG_TAG, "解約失敗", e);
                                        // The reply can arrive after the fragment has left its
                                        // activity, so the error dialog is shown only while an
                                        // activity exists and is not destroyed.
                                        if (getActivity() != null && !getActivity().isDestroyed()) {
                                            CustomAlertDialog.createDefaultDialog(getActivity(),
                                                    ResourceUtil.getString(R.string.error_connection_retry)).show();
                                        }
                                    }

                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        String responseCode = JsonUtil.getString(response, "response_code");
                                        // Codes map to messages as follows: "400" to
                                        // communication_error, "401" and "404" to
                                        // error_id_not_found, "412" to
                                        // error_different_settlement_type, and "500" to
                                        // error_server. Any other code matches no case, and
                                        // nothing is cleared or shown.
                                        switch (responseCode) {
                                            case "200": // 解約完了
                                                Log.d(LOG_TAG, "cancellation success");
                                                AppsFlyerHelper.trackEventForUnregister(getActivity());
                                                // Preferences are cleared before the activity check,
                                                // so the local account data is removed even when no
                                                // completion dialog can be shown.
                                                deleteUserPreference();
                                                // Like the error branches, the dialog is skipped when
                                                // the activity is gone or destroyed.
                                                if (getActivity() == null || getActivity().isDestroyed()) {
                                                    break;
                                                }
                                                AlertDialog.Builder builder =
                                                        new AlertDialog.Builder(getActivity()).setMessage(
                                                                ResourceUtil.getString(R.string.cancellation_dialog_complete)).setPositiveButton(
                                                                ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // 前画面(もろもろの画面)を閉じる
                                                                        if (isAdded()) {
                                                                            // With a null name and POP_BACK_STACK_INCLUSIVE,
                                                                            // every entry on the back stack is popped, closing
                                                                            // all screens stacked above the base one.
                                                                            getParentFragmentManager().popBackStack(null,
                                                                                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                                        }
                                                                        // HomeActivityを閉じる
                                                                        HomeActivity.finishActivity();
                                                                        // SplashActivityを呼び出す
                                                                        Intent i = new Intent(PSAApp.getContext(), SplashActivity.class);
                                                                        // CLEAR_TOP finishes any activities above an
                                                                        // existing SplashActivity instance in its task.
                                                                        // NEW_TASK lets the intent, built on the application
                                                                        // context, place it in a new task when none with its
                                                                        // affinity exists.
                                                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        startActivity(i);
                                                                    }
                                                                });
                                                // The dialog has only the OK button; dismissing it
                                                // any other way leaves the user on this screen with
                                                // the preferences already cleared.
                                                builder.create().show();
                                                break;
                                            case "400": // 不正な操作
                                                if (getActivity() != null && !getActivity().isDestroyed()) {
                                                    CustomAlertDialog.createDefaultDialog(getActivity(),
                                                            ResourceUtil.getString(R.string.communication_error)).show();
                                                }
                                                break;
                                            // "401" has no body of its own and falls through to
                                            // the "404" handling.
                                            case "401":
                                            case "404": // 本人確認不備
                                                if (getActivity() != null && !getActivity().isDestroyed()) {
                                                    CustomAlertDialog.createDefaultDialog(getActivity(),
                                                            ResourceUtil.getString(R.string.error_id_not_found)).show();
                                                }
                                                break;
                                            case "412":
                                                if (getActivity() != null && !getActivity().isDestroyed()) {
                                                    CustomAlertDialog.createDefaultDialog(getActivity(),
                                                            ResourceUtil.getString(R.string.error_different_settlement_type))
                                                            .show();
                                                }
                                                break;
                                            case "500": // システムエラー
                                                if (getActivity() != null && !getActivity().isDestroyed()) {
                                                    CustomAlertDialog.createDefaultDialog(getActivity(),
                                                            ResourceUtil.getString(R.string.error_server)).show();
                                                }
                                                break;
                                        }
                                    }
                                });
                            }
                        }).setNegativeButton(ResourceUtil.getString(R.string.dialog_button_cancel), null).create().show();
            }
        });
    }
}
