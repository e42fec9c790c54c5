/*
 * Full-screen overlay activity that closes itself after a set time, or as soon as the user taps
 * the background or either of the two buttons. Every way out finishes the activity and then calls
 * overridePendingTransition(0, 0), so it disappears without an exit animation.
 */
package jp.ne.wi2.psa.presentation.activity.regist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.base.BaseActivity;
import jp.ne.wi2.psa.view.CustomImageButton;

public class TermsOfServiceDialogActivity extends BaseActivity {

    private TermsOfServiceActivity termsOfServiceActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service_dialog);

        RelativeLayout mLayout = (RelativeLayout) findViewById(R.id.terms_of_service_dialog_layout);
        CustomImageButton mButtonNotAgreement = (CustomImageButton) findViewById(R.id.button_not_agreement);
        CustomImageButton mButtonAgreement = (CustomImageButton) findViewById(R.id.button_agreement);

        // The anonymous timer task and listeners below refer to the activity through this final
        // local.
        final Activity activity = this;
        // Timer(true) runs its task on a daemon thread, so it does not keep the process alive. The
        // delay is read from the terms_of_service_duration integer resource and taken as
        // milliseconds by Timer.schedule. Closing the screen earlier with a tap does not cancel
        // this timer.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                activity.finish();
                overridePendingTransition(0, 0);
            }
        }, ResourceUtil.getInteger(R.integer.terms_of_service_duration));

        // A tap anywhere on the root layout dismisses the overlay the same way the timer does.
        mLayout.setOnClickListener(new CustomOnClickListener() {
            public void doClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        mButtonNotAgreement.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // The isDestroyed check skips finish() once the activity has already been torn
                // down. The transition override below still runs either way.
                if (activity != null && !activity.isDestroyed()) {
                    activity.finish();
                }
                overridePendingTransition(0, 0);
            }
        });

        // This handler is identical to the one above, so both buttons close the overlay with no
        // further effect.
        mButtonAgreement.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                if (activity != null && !activity.isDestroyed()) {
                    activity.finish();
                }
                overridePendingTransition(0, 0);
            }
        });
    }
}
