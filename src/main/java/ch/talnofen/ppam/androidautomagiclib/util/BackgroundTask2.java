package ch.talnofen.ppam.androidautomagiclib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs doInBackground on its own thread without any dialog, then calls onFinished on the main
 * thread. onFinished reads the outcome through getResult, which rethrows what doInBackground
 * threw.
 */
public abstract class BackgroundTask2<T> {

    protected static final Logger logger = Logger.getLogger(BackgroundTask2.class.getName());

    /**
     * Volatile because the worker thread writes these fields and other threads read them.
     */
    private volatile Thread thread;
    private volatile T result;
    private volatile Throwable failure;

    public abstract T doInBackground() throws Throwable;

    protected abstract void onFinished();

    public void start() {
        // Bound to the main looper here, so start may be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result = doInBackground();
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    // Cleared in the finally block, before onFinished is posted. So getThread is
                    // already null in onFinished, and a later cancel interrupts nothing.
                    thread = null;
                }

                // Posted only after result or failure is written, so onFinished always sees the
                // outcome.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinished();
                    }
                });
            }
        }, getClass().getName());
        // Assigned before the thread starts, so this line can never overwrite the null that the
        // worker's finally block sets.
        thread = worker;
        worker.start();
    }

    /** The worker thread while doInBackground runs, else null. */
    public Thread getThread() {
        return thread;
    }

    /**
     * Interrupts the worker thread. onFinished is still called once doInBackground returns;
     * subclasses override this to also close what the worker blocks on.
     */
    public void cancel() {
        // Read once because the worker may clear the field between the null check and the
        // interrupt.
        Thread t = thread;
        if (t != null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Interrupting " + t.getName());
            }
            t.interrupt();
        }
    }

    /**
     * Returns what doInBackground returned, or rethrows what it threw.
     */
    public T getResult() throws Exception {
        Throwable t = failure;
        if (t == null) {
            return result;
        }
        if (t instanceof Exception) {
            throw (Exception) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        // A Throwable that is neither an Exception nor an Error is wrapped to fit the throws
        // clause.
        throw new ActionException(t.getMessage(), t);
    }
}
