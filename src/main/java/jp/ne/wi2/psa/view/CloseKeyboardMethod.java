package jp.ne.wi2.psa.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Closes the soft keyboard: on demand, or whenever a view other than a text field is touched.
 */
public class CloseKeyboardMethod {

    private CloseKeyboardMethod() {
    }

    /**
     * Told once the keyboard that hideSoftKeyboard asked to close has gone.
     */
    public interface CloseKeyboardMethodListener {
        void keyboardClosed();
    }

    /**
     * Gives every view under view, except text fields, a touch listener that closes the keyboard.
     * The touch is not consumed, so clicks and scrolls still work.
     */
    public static void setupUI(View view) {
        if (view == null) {
            return;
        }
        // Text fields get no listener, so touching one focuses it without closing the keyboard.
        if (!(view instanceof EditText)) {
            // This replaces any touch listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        hideSoftKeyboard(v);
                    }
                    return false;
                }
            });
        }
        // Only the views present now are covered; views added later need another call.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupUI(group.getChildAt(i));
            }
        }
    }

    /**
     * Asks the keyboard to close for the window of view (e.g. the current focus, which may be
     * null).
     *
     * @return true if there was nothing to close (no view, or no keyboard request was made)
     */
    public static boolean hideSoftKeyboard(View view) {
        return hideSoftKeyboard(view, null);
    }

    /**
     * Like hideSoftKeyboard(View), and calls listener on the main thread once the keyboard is
     * hidden. When this returns true the listener is not called: the caller goes on at once.
     */
    public static boolean hideSoftKeyboard(View view, final CloseKeyboardMethodListener listener) {
        if (view == null) {
            // With no view or no InputMethodManager, the listener is never called. The true result
            // tells the caller to go on by itself.
            return true;
        }
        InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return true;
        }
        // The result arrives through the main-thread handler, so always after this method has
        // returned; answered tells the receiver whether the caller already went on.
        final boolean[] answered = new boolean[1];
        ResultReceiver receiver = null;
        if (listener != null) {
            // Uses a main-looper handler, so keyboardClosed always runs on the main thread.
            receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (answered[0]) {
                        return;
                    }
                    // Only hidden results reach the listener; a result saying the keyboard is
                    // shown calls nothing.
                    if (resultCode == InputMethodManager.RESULT_HIDDEN
                            || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
                        listener.keyboardClosed();
                    }
                }
            };
        }
        boolean requested = imm.hideSoftInputFromWindow(view.getWindowToken(), 0, receiver);
        // When no request went out, the caller is told true and goes on. A late result must then
        // not call the listener as well.
        answered[0] = !requested;
        return !requested;
    }
}
