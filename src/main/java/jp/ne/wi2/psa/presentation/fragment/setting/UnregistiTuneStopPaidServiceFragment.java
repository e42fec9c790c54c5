/*
 * Shows four instruction texts for stopping the paid service, choosing between two sets of wording
 * by the stored PLAN_TYPE. The header back button pops the back stack.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CustomTextView;

/**
 * 解約 -> iTune 有料サービス停止画面
 */
public class UnregistiTuneStopPaidServiceFragment extends Fragment {

    /**
     * Handles for the four instruction texts; onCreateView sets them and nothing else here reads
     * them.
     */
    private CustomTextView itune_stop_1;
    private CustomTextView itune_stop_2;
    private CustomTextView itune_stop_3;
    private CustomTextView itune_stop_4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_itune_stop_paid_service, container, false);

        // ヘッダ設定
        View headerView = view.findViewById(R.id.itune_stop_paid_service_header);
        CustomTextView headerText = headerView.findViewById(R.id.header_title);
        headerText.setText(R.string.stop_paid_service);
        // Returns to the previous screen by popping the fragment back stack.
        headerView.findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // 戻るボタン処理
                getFragmentManager().popBackStack();
            }
        });

        // ラベル設定
        itune_stop_1 = view.findViewById(R.id.itune_stop_1);
        itune_stop_2 = view.findViewById(R.id.itune_stop_2);
        itune_stop_3 = view.findViewById(R.id.itune_stop_3);
        itune_stop_4 = view.findViewById(R.id.itune_stop_4);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        // A missing PLAN_TYPE reads as 4 here, unlike the 1 used by the cancellation screen, so it
        // gets the smartphone-only wording. Every other value gets the standard wording.
        switch (pref.getInt("PLAN_TYPE", 4)) {
            case 4:
                itune_stop_1.setText(R.string.itune_stop_smartPhoneOnly_1);
                itune_stop_2.setText(R.string.itune_stop_smartPhoneOnly_2);
                itune_stop_3.setText(R.string.itune_stop_smartPhoneOnly_3);
                itune_stop_4.setText(R.string.itune_stop_smartPhoneOnly_4);
                break;

            default:
                itune_stop_1.setText(R.string.itune_stop_1);
                itune_stop_2.setText(R.string.itune_stop_2);
                itune_stop_3.setText(R.string.itune_stop_3);
                itune_stop_4.setText(R.string.itune_stop_4);
                break;
        }

        return view;
    }
}
