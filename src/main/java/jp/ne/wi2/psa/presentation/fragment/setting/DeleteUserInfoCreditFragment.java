/*
 * Shows a static screen from fragment_delete_user_info_credit with a header title and a back
 * button that pops the fragment back stack. displayFragment swaps another fragment into
 * menu_container with slide animations and adds a back-stack entry.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomTextView;

public class DeleteUserInfoCreditFragment extends Fragment {

    private CustomImageButton m_backButton;


    /**
     * Fragment生成時に呼ばれるメソッドです。<br>
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_delete_user_info_credit, container, false);

        CustomTextView headerTitle = (CustomTextView) view.findViewById(R.id.delete_user_info_credit_header).findViewById(R.id.header_title);
        headerTitle.setText(R.string.delete_user_info_title);
        // The click listener uses this captured reference to reach this fragment's fragment
        // manager.
        final Fragment fragmentObj = this;

        view.findViewById(R.id.delete_user_info_credit_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                fragmentObj.getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    /**
     * Fragment を画面表示します。
     *
     * @param destFragment 表示させたい Fragment
     */
    private void displayFragment(Fragment destFragment) {

        // getActivity() is used directly, so the fragment must be attached. Because of
        // addToBackStack(null), back returns to this screen after the replacement.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.menu_container, destFragment)
                .addToBackStack(null)
                .commit();
    }
}
