/*
 * Header for the screen that stops paid services. It sets the header title to the delete-user-info
 * text and gives the back button a listener that pops the fragment back stack. Everything else on
 * the screen comes from the fragment_stop_paid_service layout.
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

/********************************************************
 * アプリ入会、契約中のサービスリストの停止のヘッダー処理
 *******************************************************/

public class StopPaidServiceFragment extends Fragment
{
    /* 戻るボタン */
    private CustomImageButton m_backButton;

    /**
     * The title is looked up under stop_paid_service_header and the back button under
     * regist_paid_service_common_header. The inflated layout must contain both ids, or
     * findViewById returns null and the chained calls throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_stop_paid_service, container, false);

        ((CustomTextView)view.findViewById(R.id.stop_paid_service_header).findViewById(R.id.header_title)).setText(R.string.delete_user_info_title);
        /* 戻るボタン */
        view.findViewById(R.id.regist_paid_service_common_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                /* 前のフラグメントに戻る */
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }
}
