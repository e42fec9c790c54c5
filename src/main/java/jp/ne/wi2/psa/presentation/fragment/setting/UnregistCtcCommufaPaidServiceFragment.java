/*
 * Shows fixed guidance for stopping the paid service through an outside member site; this screen
 * sends no request. Texts 2 and 5 are highlighted and open an address with ACTION_VIEW, while the
 * back button pops the parent fragment manager's back stack.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CustomTextView;

/**
 * 有料サービス停止→CTC・コミュファ光解約処理
 *
 */
public class UnregistCtcCommufaPaidServiceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_unregist_ctc_commufa_paid_service, container, false);

        // ヘッダー部分のレイアウト制御を定義
        CustomTextView headerText = rootView.findViewById(R.id.unregist_ctc_commufa_paid_service_header).findViewById(R.id.header_title);
        headerText.setText(R.string.stop_paid_service);
        rootView.findViewById(R.id.unregist_ctc_commufa_paid_service_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // getParentFragmentManager throws IllegalStateException when the fragment is not
                // attached, so the pop is guarded by isAdded.
                if (isAdded()) {
                    getParentFragmentManager().popBackStack();
                }
            }
        });

        // メイン部分のレイアウト制御を定義
        CustomTextView unregistText1 = (CustomTextView) rootView.findViewById(R.id.unregist_ctc_commufa_paid_service_text_1);
        CustomTextView unregistText2 = (CustomTextView) rootView.findViewById(R.id.unregist_ctc_commufa_paid_service_text_2);
        CustomTextView unregistText3 = (CustomTextView) rootView.findViewById(R.id.unregist_ctc_commufa_paid_service_text_3);
        CustomTextView unregistText4 = (CustomTextView) rootView.findViewById(R.id.unregist_ctc_commufa_paid_service_text_4);
        CustomTextView unregistText5 = (CustomTextView) rootView.findViewById(R.id.unregist_ctc_commufa_paid_service_text_5);
        CustomTextView unregistText6 = (CustomTextView) rootView.findViewById(R.id.unregist_ctc_commufa_paid_service_text_6);

        unregistText1.setText(R.string.unregist_ctc_commufa_1);
        unregistText2.setText(R.string.unregist_ctc_commufa_2);
        // setHighlight(true) is applied only to texts 2 and 5, the two texts that receive click
        // listeners.
        unregistText2.setHighlight(true);
        unregistText2.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // The address comes from a string resource. ACTION_VIEW lets the system pick an
                // app, such as a browser, to open it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceUtil.getString(R.string.url_ctc_commufa_member_site)));
                startActivity(intent);
            }
        });
        unregistText3.setText(R.string.unregist_ctc_commufa_3);
        unregistText4.setText(R.string.unregist_ctc_commufa_4);
        unregistText5.setText(R.string.unregist_ctc_commufa_5);
        unregistText5.setHighlight(true);
        unregistText5.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // The same resource supplies both the text shown in text 5 and the address opened,
                // so the visible text is the link itself.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceUtil.getString(R.string.unregist_ctc_commufa_5)));
                startActivity(intent);
            }
        });
        // Text 6 is plain text with no listener.
        unregistText6.setText(R.string.unregist_ctc_commufa_6);
        return rootView;
    }
}
