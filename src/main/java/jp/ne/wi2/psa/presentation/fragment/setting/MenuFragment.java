/*
 * Hosts the settings menu: once its view exists, it places a MenuListFragment in the menu
 * container through the child fragment manager. A reset request arrives as the MSG_INIT_MENU
 * message. It waits for the soft keyboard to close, returns the menu list to its first screen and
 * refreshes account information from the server. The menuListFragment field is shared by these
 * paths, and setPushFragment may create it early.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.fragment.base.BaseHandlerFragment;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.view.CloseKeyboardMethod;
import jp.ne.wi2.psa.view.CustomProgressDialog;

import org.json.JSONObject;

public class MenuFragment extends BaseHandlerFragment {
    private MenuListFragment menuListFragment = null;
    /**
     * Message code handled in processMessage; sendMessageInitMenu posts it through the base class.
     */
    public static final int MSG_INIT_MENU = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        menuListFragment = new MenuListFragment();
        displayFragment(menuListFragment);
    }

    public void displayFragment(Fragment fragment) {
        // Each display adds a back-stack entry, so going back returns to the previous child
        // screen.
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.menu_container, fragment)
            .addToBackStack(null)
            .commit();
    }

    private void initFragment() {
        // The reset runs only when the list is not already on its first fragment. It sets the
        // flag, then pops from the manager returned by getFragmentManager; a null name with
        // POP_BACK_STACK_INCLUSIVE clears the whole stack.
        if (menuListFragment != null && !menuListFragment.isFirstFragment()) {
            menuListFragment.setFirstFragmentFlag(true);
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        CustomProgressDialog.show(getActivity());

        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
        AccountStatusDto dto = new AccountStatusDto();
        accessor.callGetAccountInfoApi(dto, new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                CustomProgressDialog.dismissDialog();
                ClientStatusVo statusVo = new ClientStatusVo(jsonObject);
                // Only a "200" status saves the account; other codes and failures just close the
                // progress dialog.
                if ("200".equals(statusVo.getStatus_code())) {
                    statusVo.saveAccount();
                }
            }

            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
            }
        });
    }

    public MenuListFragment getMenuListFragment() {
        return menuListFragment;
    }

    public void setPushFragment(Fragment fragment) {
        // Creates the list fragment on demand, so a push fragment can be set before onViewCreated
        // runs.
        if (menuListFragment == null) {
            menuListFragment = new MenuListFragment();
        }
        menuListFragment.setPushFragment(fragment);
    }

    /**
     * メニュー画面の初期化
     */
    public void sendMessageInitMenu() {
        super.sendMessage(MSG_INIT_MENU);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case MSG_INIT_MENU:
                initFragmentAfterKeyboardClosed();
                break;

            default:
                break;
        }
    }

    public void initFragmentAfterKeyboardClosed() {
        // キーボードがすでに閉じられていた場合は、直接処理する
        if (getActivity() != null) {
            // When hideSoftKeyboard returns false, initFragment runs only from the listener, 500
            // ms after keyboardClosed, on the main looper; without an activity nothing happens.
            if (CloseKeyboardMethod.hideSoftKeyboard(getActivity().getCurrentFocus(),
                new CloseKeyboardMethod.CloseKeyboardMethodListener() {
                    @Override
                    public void keyboardClosed() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                initFragment();
                            }
                        }, 500);
                    }
                })) {
                initFragment();
            }
        }
    }
}
