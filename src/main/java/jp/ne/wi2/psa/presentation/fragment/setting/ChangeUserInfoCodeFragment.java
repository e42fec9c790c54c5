/*
 * Shows the screen where the user types the verification code sent after changing the receiving
 * mail address, then sends that code to the server. newInstance stores a UserParcelable in the
 * arguments, and onViewCreated reads it back to show its email. The next button checks that the
 * code field is not empty and passes the text to callUpdateAccountMailAddressApi. A 200 response
 * replaces this screen with ChangeUserInfoCompleteFragment, 401 or 404 shows a code error, and any
 * other response or a network failure shows a retry message. The back button asks for
 * confirmation, posts an updated result under ChangeUserInfoCompleteFragment.KEY_RESULT and
 * unwinds the back stack.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.service.facade.dto.parcelable.UserParcelable;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.view.CloseKeyboardMethod;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * 受信メールアドレス変更完了後、認証コード入力時のフラグメント
 */
public class ChangeUserInfoCodeFragment extends Fragment {

    private static final String LOG_TAG = "ChangeUserInfoCodeFragment";

    /**
     * Argument key used by newInstance to store the user and by onViewCreated to read it back, so
     * both sides must use this same string.
     */
    private static final String KEY_USER_INFO = "KEY_USER_INFO";

    /**
     * Holds only the empty-code alert from sendCode so onDestroyView can dismiss it; the dialogs
     * shown from the API callbacks are not stored here.
     */
    private AlertDialog customAlertDialog;

    /**
     * Set by setViewData from the arguments; it stays null when the fragment was given no user.
     */
    private UserParcelable inputData;

    /**
     * コンストラクタ
     */
    public ChangeUserInfoCodeFragment () {
        // デフォルトコンストラクタ
    }

    /**
     * The framework recreates fragments through the no-argument constructor, so the user travels
     * in the arguments Bundle, which is restored along with the fragment, instead of in a
     * constructor parameter.
     */
    public static ChangeUserInfoCodeFragment newInstance (UserParcelable user) {
        ChangeUserInfoCodeFragment fragment = new ChangeUserInfoCodeFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_USER_INFO, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_user_info_code, container, false);

        // The header is a nested layout, so its title and back button are looked up inside
        // change_user_info_header instead of on the root view.
        CustomTextView headerTitle = view.findViewById(R.id.change_user_info_header).findViewById(R.id.header_title);
        headerTitle.setText(R.string.confirm_change_registration_information);
        View headerBackButton = view.findViewById(R.id.change_user_info_header).findViewById(R.id.header_back_button);
        // INVISIBLE hides the header back button but keeps its space, leaving the body back
        // button, which asks for confirmation, as the way back.
        headerBackButton.setVisibility(View.INVISIBLE);

        View sendCodeButton = view.findViewById(R.id.next_button);
        sendCodeButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                sendCode();
            }
        });

        view.findViewById(R.id.back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                tappedBackButton();
            }
        });

        CloseKeyboardMethod.setupUI(view.findViewById(R.id.fragment_change_user_info_body_layout));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments is null when the plain constructor was used instead of newInstance; then
        // the mail field stays empty and inputData stays null.
        Bundle bundle = getArguments();
        if(bundle != null) {
            UserParcelable user = bundle.getParcelable(KEY_USER_INFO);
            if(user != null) {
                setViewData(view, user);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the empty-code alert from staying open after the view it came from
        // is gone.
        if(customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void setViewData(View view, UserParcelable user) {
        inputData = user;
        TextView mail = view.findViewById(R.id.mailaddress_text);
        mail.setText(user.email);
    }

    /**
     * 認証コード送信ボタンを選択したときの処理
     */
    private void sendCode() {
        // getView is non-null here because sendCode only runs from a click on a button inside this
        // fragment's view.
        View view = getView();
        EditText code = view.findViewById(R.id.code_text);
        String codeText = code.getText().toString();

        // Only an empty string is rejected; a code made of spaces is not empty and is sent as
        // typed.
        if(codeText.isEmpty()) {
            customAlertDialog = CustomAlertDialog.createDefaultDialog(
                    getActivity(), ResourceUtil.getString(R.string.change_user_info_code_required));
            customAlertDialog.show();
            return;
        }
        view.clearFocus();
        callSendCodeApi(codeText);
    }

    // region API通信

    private void callSendCodeApi(String code) {
        ApiAccessorImpl api = ApiAccessorImpl.getInstance();
        // Both callbacks dismiss the progress dialog first, so it is closed before any alert or
        // screen change.
        CustomProgressDialog.show(getActivity());

        api.callUpdateAccountMailAddressApi(code, new MainThreadCallback() {
            @Override
            public void onFail(Exception ex) {
                CustomProgressDialog.dismissDialog();
                // ネットワークエラー
                if(getActivity() != null && !getActivity().isDestroyed()) {
                    // The destroyed check stops a dialog being built on an activity that went away
                    // while the request was running.
                    CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.error_connection_retry)).show();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                CustomProgressDialog.dismissDialog();
                FragmentActivity activity = getActivity();
                // The response code is read as a string and compared with string literals such as
                // "200", not parsed as a number.
                String responseCode = JsonUtil.getString(result, "response_code");
                if(responseCode.equals("200")) {
                    // 200：認証に成功
                    if(activity != null && !activity.isDestroyed()) {
                        // 完了画面に遷移
                        ChangeUserInfoCompleteFragment fragment = new ChangeUserInfoCompleteFragment();
                        // pushFragment puts the completion screen on the back stack.
                        pushFragment(fragment);
                    }
                } else if (responseCode.equals("404") || responseCode.equals("401")) {
                    // 404, 401：認証失敗
                    if(activity != null && !activity.isDestroyed()) {
                        // 401 and 404 both mean the code was not accepted, so the user stays on
                        // this screen and can type the code again.
                        CustomAlertDialog.createDefaultDialog(activity,
                                ResourceUtil.getString(R.string.change_user_info_code_error_title),
                                ResourceUtil.getString(R.string.change_user_info_code_error_message),
                                false, null)
                                .show();
                    }
                } else {
                    // Any other response code, such as "500", gets the same retry message as a
                    // network failure.
                    if(activity != null && !activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(activity,
                                ResourceUtil.getString(R.string.error_connection_retry)).show();
                    }
                }
            }
        });
    }
    // endregion

    private void tappedBackButton() {
        // 確認後、登録ユーザ情報変更画面に戻る
        CustomAlertDialog.createOkCancelDialog(
                getActivity(),
                ResourceUtil.getString(R.string.change_user_info_code_back_title),
                ResourceUtil.getString(R.string.change_user_info_code_back_message),
                (dialog, which) -> {
                    // Only the positive button leads back; the cancel listener is null, so
                    // cancelling leaves the user on this screen.
                    popFragment();
                }, null)
                .show();
    }

    /**
     * fragmentを破棄し、派生元のfragmentに戻る。
     */
    private void popFragment() {
        // fragment result APIで親Fragmentに呼び出し成功であったことを返す
        Bundle result = new Bundle();
        // The result is posted on the parent FragmentManager before the pop, so a listener
        // registered there for KEY_RESULT receives KEY_UPDATED = true once it is started again.
        result.putBoolean(ChangeUserInfoCompleteFragment.KEY_UPDATED, true);
        getParentFragmentManager().setFragmentResult(ChangeUserInfoCompleteFragment.KEY_RESULT, result);

        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Example: with back stack entries [A, B, C] (count 3), entry 1 is B, and popping B
        // inclusively removes B and C, leaving only A. With a count of 1 or 0, only the top entry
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

    /**
     * Replaces the content of menu_container in the activity's FragmentManager and records the
     * step on the back stack, so back returns here. The four animations are for enter, exit, pop
     * enter and pop exit.
     */
    private void pushFragment(Fragment childFragment) {
        // getActivity is used without a null check, so callers check the activity before calling
        // this.
        FragmentActivity activity = getActivity();
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.menu_container, childFragment)
                .addToBackStack(null)
                .commit();
    }
}
