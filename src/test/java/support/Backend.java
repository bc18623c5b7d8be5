/*
 * Starts a local BackendServer on a free loopback port and sets the app.server system property to
 * its URL, so the app's requests reach it. await runs the main looper, where background tasks post
 * their results, until a condition holds or 20 seconds pass. login runs SetupTask and then
 * LoginTask, using the same callback slot for both. Between the two calls it gives the device's
 * member a profile, and it returns that member's server row.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import app.server.LoginTask;
import app.server.SetupTask;
import backend.BackendServer;

/** The backend stand-in on a free loopback port, with the app's `app.server` setting pointed at it. */
public class Backend {

    public static BackendServer start() throws Exception {
        // Port 0 lets the server pick any free port; getUrl then reports the one actually bound.
        BackendServer server = new BackendServer(0);
        System.setProperty("app.server", server.getUrl());
        return server;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each idle, so one that already holds returns at once
        // without running the looper.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to finish and post before the next
            // idle.
            Thread.sleep(5);
        }
    }

    /**
     * Signs the device in as the app does (SetupTask, then LoginTask), its member given a profile
     * first, and returns the member's row on the server.
     */
    public static JSONObject login(Activity activity, BackendServer server, String deviceId, String nickname) throws Exception {
        // SetupTask reads this device id, which is also how the matching member row is found
        // below.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        AtomicReference<Object> done = new AtomicReference<>();
        new SetupTask(activity, done::set).execute();
        await(() -> done.get() != null);
        JSONObject user = null;
        // Finds the member row with this device id; if several match, the last one wins.
        for (JSONObject row : server.users.values()) {
            if (deviceId.equals(row.optString("deviceId"))) {
                user = row;
            }
        }
        // If setup made no member row, one is created with the next server id and the server's
        // signup choco.
        if (user == null) {
            user = new JSONObject().put("id", "u" + server.nextId()).put("deviceId", deviceId).put("choco", server.signupChoco);
            server.users.put(user.getString("id"), user);
        }
        user.put("nickname", nickname).put("sex", "F").put("birthYear", 1995);
        // The slot is cleared so the next await waits for LoginTask's callback and not the setup
        // result still stored in it.
        done.set(null);
        new LoginTask(activity, "push-" + deviceId, done::set).execute();
        await(() -> done.get() != null);
        // The callback hands back the task itself; any login status other than 0 is treated as
        // failure.
        if (((LoginTask) done.get()).getLoginStatus() != 0) {
            throw new AssertionError("login failed");
        }
        return user;
    }
}
