// Stand-in for Play services' obfuscated Task (m2.i_2): a result or failure that completes once;
// completion listeners run on the main thread. tasks.Task is the same type under its other name.
package m2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class i_2<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<d_2<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    /** isSuccessful: completed without a failure. */
    public synchronized boolean m() {
        return complete && exception == null;
    }

    /** getResult: the result; a failed or unfinished task throws. */
    public synchronized T i() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** addOnCompleteListener: runs the listener on the main thread once the task is complete. */
    public i_2<T> c(d_2<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        notifyLater(listener);
        return this;
    }

    protected final boolean complete(T result, Exception exception) {
        List<d_2<T>> waiting;
        synchronized (this) {
            if (complete) {
                return false;
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (d_2<T> listener : waiting) {
            notifyLater(listener);
        }
        return true;
    }

    private void notifyLater(final d_2<T> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(i_2.this);
            }
        });
    }
}
