/*
 * Runs submitted work one task at a time on a HandlerThread that it starts on demand and stops
 * after it has been idle for quitDelayMs. post creates the thread and handler when none exist,
 * cancels any pending quit, and queues the task as a run message. After each task,
 * runAndScheduleQuit re-arms a delayed quit message, and quitIfIdle stops the thread only if no
 * run message is still queued. submit hands the result back through a Handler on the calling
 * thread, while callWithTimeout blocks the caller until the task finishes or the timeout passes.
 */
package app.concurrent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

// Worker thread that quits itself after being idle for a delay
public class BackgroundExecutor {
    private HandlerThread thread;
    private Handler handler;
    /**
     * Guards thread, handler and startCount; post, quitIfIdle and runAndScheduleQuit all take it,
     * so a quit cannot clear the handler while a task is being posted.
     */
    private final Object lock = new Object();
    private final String threadName;
    private final int priority;
    private final int quitDelayMs;
    /**
     * Counts how many times a new worker thread has been started.
     */
    private int startCount;

    private static final int WHAT_QUIT_IF_IDLE = 0;
    private static final int WHAT_RUN_AND_SCHEDULE_QUIT = 1;

    /**
     * Handles both message kinds on the worker thread; returning true marks each one as handled.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_RUN_AND_SCHEDULE_QUIT:
                    runAndScheduleQuit((Runnable) msg.obj);
                    break;
                case WHAT_QUIT_IF_IDLE:
                    quitIfIdle();
                    break;
            }
            return true;
        }
    };

    public BackgroundExecutor(String threadName, int priority, int quitDelayMs) {
        this.threadName = threadName;
        this.priority = priority;
        this.quitDelayMs = quitDelayMs;
        this.startCount = 0;
    }

    private void post(Runnable r) {
        synchronized (lock) {
            if (thread == null) {
                thread = new HandlerThread(threadName, priority);
                thread.start();
                handler = new Handler(thread.getLooper(), callback);
                ++startCount;
            }
            // Cancelling the pending quit keeps the thread alive, and the idle timer restarts once
            // this task has run.
            handler.removeMessages(WHAT_QUIT_IF_IDLE);
            handler.sendMessage(handler.obtainMessage(WHAT_RUN_AND_SCHEDULE_QUIT, r));
        }
    }

    void quitIfIdle() {
        synchronized (lock) {
            // A task posted after the quit was scheduled keeps the thread running, and that task's
            // own run re-arms the quit.
            if (handler.hasMessages(WHAT_RUN_AND_SCHEDULE_QUIT)) return;
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    /**
     * The task runs outside the lock, so other threads can still post while it works; with
     * quitDelayMs 5000, a task ending at time t stops the thread at t+5s unless another post comes
     * first.
     */
    void runAndScheduleQuit(Runnable r) {
        r.run();
        synchronized (lock) {
            handler.removeMessages(WHAT_QUIT_IF_IDLE);
            handler.sendMessageDelayed(handler.obtainMessage(WHAT_QUIT_IF_IDLE), quitDelayMs);
        }
    }

    public interface ResultListener<T> {
        void onResult(T result);
    }

    public <T> void submit(final Callable<T> task, final ResultListener<T> listener) {
        // Binds to the calling thread's Looper, so the listener runs back on that thread, and the
        // caller must be a Looper thread such as the main thread.
        final Handler mainHandler = new Handler();
        post(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = task.call();
                } catch (Exception ignore) { }

                final T value = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(value);
                    }
                });
            }
        });
    }

    public <T> T callWithTimeout(final Callable<T> task, int timeoutMs) throws InterruptedException {
        // This local lock hides the field of the same name and guards only this call's wait.
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicBoolean pending = new AtomicBoolean(true);

        post(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(task.call());
                } catch (Exception ignore) { }

                // Signalling under the same lock the caller waits on means the signal cannot slip
                // in between the caller's pending check and its await.
                lock.lock();
                try {
                    pending.set(false);
                    condition.signal();
                } finally {
                    lock.unlock();
                }
            }
        });

        lock.lock();
        try {
            // Covers a task that finished before the caller acquired the lock.
            if (pending.get() == false) {
                return result.get();
            }

            long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            do {
                try {
                    // awaitNanos returns the time left; with timeoutMs 200, an early wake at about
                    // 50ms leaves about 150,000,000 ns for the next pass. Interrupts are
                    // swallowed, and spurious wakeups simply loop.
                    timeoutNanos = condition.awaitNanos(timeoutNanos);
                } catch (InterruptedException ignore) {
                }
                if (pending.get() == false) {
                    return result.get();
                }
            } while (timeoutNanos > 0);

            // A timeout is reported as an InterruptedException with the message "timeout"; the
            // task keeps running on the worker thread and its result is dropped.
            throw new InterruptedException("timeout");

        } finally {
            lock.unlock();
        }
    }
}
