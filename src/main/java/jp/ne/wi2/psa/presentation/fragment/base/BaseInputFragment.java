/*
 * Gives input screens a popBackStack that tries to hide the soft keyboard of the focused view
 * before leaving the screen.
 */
package jp.ne.wi2.psa.presentation.fragment.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.view.CloseKeyboardMethod;

public class BaseInputFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * バックスタックの取り出し 画面遷移時
     */
    public void popBackStack() {
        // The keyboard close is attempted only with an activity and a focused view; otherwise the
        // else branch pops the back stack at once.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            if (CloseKeyboardMethod.hideSoftKeyboard(getActivity().getCurrentFocus(), new CloseKeyboardMethod.CloseKeyboardMethodListener() {
                @Override
                public void keyboardClosed() {
                    // Once the listener reports the keyboard closed, the pop waits 500 ms on the
                    // main thread and is skipped if the fragment is no longer added by then.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                getParentFragmentManager().popBackStack();
                            }
                        }
                    }, 500);
                }
            }) && isAdded()) {
                // This immediate pop runs when hideSoftKeyboard returns true and the fragment is
                // still added.
                getParentFragmentManager().popBackStack();
            }
        } else {
            getParentFragmentManager().popBackStack();
        }

    }
}
