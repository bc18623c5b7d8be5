package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** The backend stand-in on a free loopback port, with the app's `app.server` setting pointed at it. */
public class Backend {

    public static BackendServer start() throws Exception {
        BackendServer server = new BackendServer(0);
        System.setProperty("app.server", server.getUrl());
        return server;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
