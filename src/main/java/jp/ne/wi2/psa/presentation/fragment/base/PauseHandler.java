package jp.ne.wi2.psa.presentation.fragment.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Main-thread handler that can be paused: messages arriving while paused are kept (if
 * storeMessage says so) and handed to processMessage, in order, on resume. It starts running.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> messageQueueBuffer = new ArrayList<>();

    private boolean paused = false;

    public PauseHandler() {
        // Bound to the main looper, so handleMessage and the unsynchronized buffer are only used
        // on the main thread.
        super(Looper.getMainLooper());
    }

    /**
     * Sends the kept messages again, then handles new ones at once.
     */
    public final void resume() {
        paused = false;
        while (!messageQueueBuffer.isEmpty()) {
            // Taking from the front keeps arrival order. The copies go back through the looper, so
            // a pause() before they arrive stores them again.
            Message message = messageQueueBuffer.remove(0);
            sendMessage(message);
        }
    }

    /**
     * Messages already queued in the looper are not touched; they are stored or dropped as they
     * arrive.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * @return true to keep message until resume, false to drop it
     */
    protected abstract boolean storeMessage(Message message);

    /**
     * Handles a message while not paused.
     */
    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                // msg is recycled once this returns, so a copy is kept.
                Message copy = new Message();
                copy.copyFrom(msg);
                messageQueueBuffer.add(copy);
            }
        } else {
            processMessage(msg);
        }
    }
}
