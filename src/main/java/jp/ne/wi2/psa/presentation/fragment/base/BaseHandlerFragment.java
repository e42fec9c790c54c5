/*
 * Routes integer-coded messages, each with an optional Bundle, through a PauseHandler to the
 * subclass's processMessage, tying the handler's pause and resume to the fragment's onPause and
 * onResume.
 */
package jp.ne.wi2.psa.presentation.fragment.base;

import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.Fragment;

public abstract class BaseHandlerFragment extends Fragment {

    /**
     * Each fragment instance owns its handler; subclasses post to it through sendMessage.
     */
    public ConcreteTestHandler handler = new ConcreteTestHandler();

    public BaseHandlerFragment() {}

    /**
     * Forwards each message it processes to the fragment given by setFragment and drops it while
     * none is set; storeMessage answers true for every message.
     */
    static class ConcreteTestHandler extends PauseHandler {
        protected BaseHandlerFragment fragment;

        final void setFragment(BaseHandlerFragment f) {
            this.fragment = f;
        }

        @Override
        protected final boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            if (fragment != null) {
                this.fragment.processMessage(msg);
            }
        }
    }

    public abstract void processMessage(Message msg);

    public void sendMessage(int message){
        sendMessage(message, null);
    }

    public void sendMessage(int message, Bundle extra){
        Message msg = handler.obtainMessage(message);
        // The Bundle is attached only when given, so sendMessage(int) sends a message with no
        // data.
        if (extra != null) {
            msg.setData(extra);
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is set before resume() is called, so the handler has its target by the time
        // it resumes.
        handler.setFragment(this);
        handler.resume();
    }
}
