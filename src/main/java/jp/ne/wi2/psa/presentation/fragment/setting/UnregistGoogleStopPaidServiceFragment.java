/*
 * Shows guidance for stopping a paid subscription billed through Google Play, and sends no request
 * itself. Four texts are chosen by the stored plan type, and a highlighted link opens the Play
 * subscription centre.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CustomTextView;

/**
 * 有料サービス停止→Google停止処理
 *
 */
public class UnregistGoogleStopPaidServiceFragment extends Fragment {
    /** タグ */
    private static final String TAG = "UnregistGoogleStopPaidServiceFragment";
    /** 解約案内1 */
    private CustomTextView stop1;
    /** 解約案内2 */
    private CustomTextView stop2;
    /** 解約案内3 */
    private CustomTextView stop3;
    /** 解約案内4 */
    private CustomTextView stop4;

    /**ビュー生成処理*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_stop_paid_service, container, false);

        // ヘッダー部分のレイアウト制御を定義
        CustomTextView headerText = rootView.findViewById(R.id.stop_paid_service_header).findViewById(R.id.header_title);
        headerText.setText(R.string.stop_paid_service);
        rootView.findViewById(R.id.stop_paid_service_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // The back button pops the back stack, returning to the screen that pushed this
                // fragment.
                getFragmentManager().popBackStack();
            }
        });

        // 文言セット
        stop1 = rootView.findViewById(R.id.stop_1);
        stop2 = rootView.findViewById(R.id.stop_2);
        stop3 = rootView.findViewById(R.id.stop_3);
        stop4 = rootView.findViewById(R.id.stop_4);

        // 判定(スマホのみ以外)
        switch (PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).getInt("PLAN_TYPE", 1)){
            // スマホのみ
            case 4:
                // Plan type 4 uses its own strings. Any other value, including the default of 1
                // when the key is absent, uses the general set, and none of the four texts is
                // hidden.
                stop1.setText(R.string.stop_smartPhoneOnly_1);
                stop2.setText(R.string.stop_smartPhoneOnly_2);
                stop3.setText(R.string.stop_smartPhoneOnly_3);
                stop4.setText(R.string.stop_smartPhoneOnly_4);
                break;
            // それ以外
            default:
                stop1.setText(R.string.stop_1);
                stop2.setText(R.string.stop_2);
                stop3.setText(R.string.stop_3);
                stop4.setText(R.string.stop_4);
                break;
        }

        // googleサブスクリプションセンターリンク
        CustomTextView stop5 = rootView.findViewById(R.id.stop_google_play_subscription_link);
        stop5.setHighlight(true);
        // Starting the activity is wrapped in try/catch so that a failure, such as having no app
        // to handle the address, is logged instead of ending the app.
        stop5.setOnClickListener(v -> {
            try {
                // googleのサブスクセンターへ
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceUtil.getString(R.string.url_google_play_subscription_center)));
                startActivity(intent);
            } catch(Exception ex){
                // Only the exception message is logged; nothing is shown to the user.
                Log.e(TAG, ex.getMessage());
            }
        });
        return rootView;
    }
}
