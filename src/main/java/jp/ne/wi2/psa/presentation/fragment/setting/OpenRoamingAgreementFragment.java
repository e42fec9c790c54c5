/*
 * Shows the OpenRoaming agreement screen and reports the user's choice to the fragment that opened
 * it, through its target fragment and request code. Agreeing stores SETTING_OPEN_ROAMING_AGREE as
 * true and sends RESULT_OK. The back key and the header back button send RESULT_CANCELED, and both
 * paths then pop the back stack. The terms button opens the terms URL in an external app. Callers
 * must set a target fragment before showing this one, since both result paths dereference
 * getTargetFragment.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CustomTextButton;
import jp.ne.wi2.psa.view.CustomTextView;

public class OpenRoamingAgreementFragment extends Fragment {

    private static final String LOG_TAG = "OpenRoamingAgreementFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_open_roaming_agreement,
                container, false);

        // Returns true for every key, so all keys are consumed; only the back key's ACTION_DOWN
        // triggers cancel, and the back key's up event is swallowed too.
        rootView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                onCancelClicked();
            }
            return true;
        });
        // The root must be focusable in touch mode and hold focus, or the key listener above
        // receives no key events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        LinearLayout headerLayout = rootView.findViewById(R.id.open_roaming_agreement_header);

        // header info set up
        ((CustomTextView) headerLayout.findViewById(R.id.header_title)).setText(R.string.open_roaming_agreement_header);
        headerLayout.findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                onCancelClicked();
            }
        });
        CustomTextButton openRoamingTermsEnButton = (CustomTextButton)rootView.findViewById(R.id.openRoamingTermsEnButton);
        openRoamingTermsEnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTermsClicked();
            }
        });

        CustomTextButton openRoamingAgreeButton = (CustomTextButton)rootView.findViewById(R.id.openRoamingAgreeButton);
        openRoamingAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAgreeClicked();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 利用規約をクリックした時の動作
     */
    private void onTermsClicked() {
        try {
            String url = ResourceUtil.getString(R.string.url_open_roaming_terms);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            // Any failure to open the terms URL, such as no app able to view it, is only logged at
            // debug level.
            Log.d(LOG_TAG, "loadUrl Exception", e);
        }
    }

    /**
     * 同意するボタンをクリックした時の動作
     */
    private void onAgreeClicked() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
        // The preference is committed synchronously before the result is delivered, so the target
        // already sees true when it handles the result.
        editor.putBoolean("SETTING_OPEN_ROAMING_AGREE", true);
        editor.commit();
        Fragment target = getTargetFragment();
        Intent intent = new Intent();
        // The target's onActivityResult is called directly with an empty Intent; the outcome is
        // carried only by the result code.
        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        getFragmentManager().popBackStack();
    }

    /**
     * 画面遷移をキャンセルする動作
     */
    private void onCancelClicked() {
        Fragment target = getTargetFragment();
        Intent intent = new Intent();
        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
        getFragmentManager().popBackStack();
    }

}
