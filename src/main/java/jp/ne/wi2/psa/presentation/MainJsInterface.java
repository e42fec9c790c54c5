/*
 * JavaScript bridge for a WebView. When the page reports it has finished loading, it re-enables
 * the held view and clears its pressed styling.
 */
package jp.ne.wi2.psa.presentation;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.HighlightLinearLayout;

public class MainJsInterface {
    Activity activity;
    View view;

    public MainJsInterface(Activity act, View button) {
        this.activity = act;
        this.view = button;
    }

    @JavascriptInterface
    public void onPageFinished() {
        Log.d("JSInterface", "onPageFinished");
        // JavascriptInterface methods are called off the UI thread, so every view change is posted
        // through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);

                // Only these two view types get their highlight cleared; any other view is only
                // re-enabled.
                if(view instanceof CustomImageButton) {
                    ((CustomImageButton)view).setColorFilter(null);
                } else if (view instanceof HighlightLinearLayout) {
                    ((HighlightLinearLayout)view).resetBackground();
                }

            }
        });
    }
}
