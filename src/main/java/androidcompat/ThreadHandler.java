/*
 * Starts a named HandlerThread and returns a Handler bound to its Looper, so messages posted to it
 * run on that background thread. The thread's id is recorded, or 0 when the Looper reports no
 * thread.
 */
package androidcompat;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHandler extends Handler {

    private final long threadId;

    private ThreadHandler(final Looper looper) {
        super(looper);
        final Thread thread = looper.getThread();
        this.threadId = thread != null ? thread.getId() : 0L;
    }

    public static final ThreadHandler startThreadHandler(final String threadName) {
        final HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new ThreadHandler(thread.getLooper());
    }
}
