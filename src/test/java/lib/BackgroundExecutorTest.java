/*
 * Checks BackgroundExecutor under Robolectric. Work runs on a named worker thread, and results
 * come back on the caller's looper. The worker quits once it has been idle for the quit delay, and
 * a later task starts a fresh one. callWithTimeout returns the value, gives null when the task
 * throws, and throws on expiry. Helpers find live threads by name and pump the main looper,
 * because results are posted there.
 */
package lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.concurrent.BackgroundExecutor;

/** BackgroundExecutor: results back on the caller's looper, timed calls, quitting when idle. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundExecutorTest {

    /**
     * Scans every live JVM thread, relying on the worker thread carrying the executor's name.
     */
    static boolean workerAlive(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Results are posted to the main looper, so it must be idled for the callback to run; after 5
     * seconds the loop gives up quietly and the caller's assertion reports the failure.
     */
    static void idleMainUntil(AtomicReference<?> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void submitRunsOnWorkerAndAnswersOnCallersLooperThenQuitsWhenIdle() throws Exception {
        // The last argument, 100, is the idle quit delay in milliseconds.
        BackgroundExecutor executor = new BackgroundExecutor("bg-submit", Process.THREAD_PRIORITY_BACKGROUND, 100);
        AtomicReference<String> ranOn = new AtomicReference<>();
        AtomicReference<Looper> answeredOn = new AtomicReference<>();
        executor.submit(() -> Thread.currentThread().getName(), result -> {
            answeredOn.set(Looper.myLooper());
            ranOn.set(result);
        });
        idleMainUntil(ranOn);
        assertEquals("bg-submit", ranOn.get());
        assertSame(Looper.getMainLooper(), answeredOn.get());
        // The worker outlives its task because its quit is delayed.
        assertTrue(workerAlive("bg-submit"));

        // the quit message waits quitDelayMs on the looper clock
        SystemClock.sleep(150);
        long end = System.currentTimeMillis() + 5000;
        // The thread exits on its own, after the quit runs, so its death is polled in real time.
        while (workerAlive("bg-submit") && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertFalse(workerAlive("bg-submit"));

        // a later task starts a new worker
        assertEquals(Integer.valueOf(7), executor.callWithTimeout(() -> 7, 5000));
    }

    @Test
    public void callWithTimeoutReturnsResultNullOnErrorAndThrowsOnExpiry() throws Exception {
        BackgroundExecutor executor = new BackgroundExecutor("bg-call", Process.THREAD_PRIORITY_BACKGROUND, 1000);
        assertEquals("done", executor.callWithTimeout(() -> "done", 5000));
        // An exception thrown inside the task is swallowed and comes back as null.
        assertNull(executor.callWithTimeout(() -> {
            throw new IllegalStateException();
        }, 5000));

        CountDownLatch release = new CountDownLatch(1);
        try {
            // The task blocks for up to 10 seconds against a 50 ms limit; the finally releases the
            // latch so the worker is not left blocked.
            executor.callWithTimeout(() -> release.await(10, java.util.concurrent.TimeUnit.SECONDS), 50);
            fail();
        } catch (InterruptedException e) {
            assertEquals("timeout", e.getMessage());
        } finally {
            release.countDown();
        }
    }
}
