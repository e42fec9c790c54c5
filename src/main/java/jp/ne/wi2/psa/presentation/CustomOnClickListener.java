/*
 * Base click listener whose doClick runs at most once per 500 ms across every subclass, because
 * the enabled flag is static.
 */
package jp.ne.wi2.psa.presentation;

import android.view.View;

public abstract class CustomOnClickListener implements View.OnClickListener {
    private static boolean enabled = true;
    private static final Runnable ENABLE_AGAIN = () -> enabled = true;

    @Override
    public final void onClick(View v) {
        if (enabled) {
            enabled = false;
            v.postDelayed(ENABLE_AGAIN, 500);
            doClick(v);
        }
    }

    public abstract void doClick(View v);
}
