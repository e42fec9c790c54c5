/*
 * Shows the wallet variant of the account-deletion screen: a header with a title and back button,
 * and a tappable HTML-styled text that opens StopPaidServiceFragment in the activity's menu
 * container.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomTextView;

public class DeleteUserInfoWalletFragment extends Fragment {

    private CustomImageButton m_backButton;
    private CustomTextView m_cancellationText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_delete_user_info_wallet, container, false);

        // タイトル設定
        CustomTextView headerTitle = view.findViewById(R.id.delete_user_info_wallet_header).findViewById(R.id.header_title);
        headerTitle.setText(R.string.delete_user_info_title);

        // 戻るボタン設定
        View backButton = view.findViewById(R.id.delete_user_info_wallet_header).findViewById(R.id.header_back_button);
        backButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // Returns to the screen that pushed this one by popping the top back-stack entry.
                getFragmentManager().popBackStack();
            }
        });

        m_cancellationText = view.findViewById(R.id.cancellation_store_billing_stop_text);
        // Html.fromHtml parses the markup in the delete_3 resource into styled text.
        m_cancellationText.setText(Html.fromHtml(getString(R.string.delete_3)));
        m_cancellationText.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                displayFragment(new StopPaidServiceFragment());
            }
        });
        m_cancellationText.setHighlight(true);

        return view;
    }

    /**
     * Replaces the content of R.id.menu_container in the activity's fragment manager and records
     * the change on the back stack, so Back returns here. The four animations are enter, exit, pop
     * enter and pop exit, which reuses one pair for both directions. getActivity() must be
     * non-null when this runs.
     */
    private void displayFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right )
                .replace(R.id.menu_container, fragment)
                .addToBackStack(null)
                .commit();
    }

}
