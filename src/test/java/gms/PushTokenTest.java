/*
 * Checks that TokenManager retries a token request made while offline and, once the network is up,
 * delivers one token and keeps it. Connectivity is set through the ConnectivityManager shadow and
 * time through the main looper, so the retry runs only when the test advances the clock.
 */
package gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import callback.TaskCallback;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import messaging.TokenManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @Test
    public void tokenManagerDeliversTokenAfterRetryingAFailedTry() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the first attempt fails, and nothing is delivered.
        shadowOf(cm).setActiveNetworkInfo(null);
        final List<String> tokens = new ArrayList<>();
        TaskCallback<String> cb = new TaskCallback<String>() {
            @Override
            public void onComplete(String result) {
                tokens.add(result);
            }
        };

        TokenManager.getInstance().requestToken(cb);
        shadowOf(app.getMainLooper()).idle();
        assertTrue(tokens.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Advancing 500 ms lets the scheduled retry run now that the shadow reports a connected
        // Wi-Fi network.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, tokens.size());
        // The token's content is not fixed, so only a minimum length of 32 is checked.
        assertTrue(tokens.get(0).length() >= 32);

        // The token is kept for the install: a later request gives the same one.
        TokenManager.getInstance().requestToken(cb);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(2, tokens.size());
        assertEquals(tokens.get(0), tokens.get(1));
    }
}
