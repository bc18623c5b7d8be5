/*
 * Keeps one lazily created manager whose Handler, tied to the looper of the thread that first
 * calls getInstance, runs token retries; requestToken asks Firebase Messaging for the token and
 * reports through a TokenListener.
 */
package messaging;

import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessaging;

import callback.TaskCallback;

public class TokenManager {
    private static TokenManager instance;
    final Handler handler = new Handler();

    private TokenManager() {
    }

    public static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    public void requestToken(TaskCallback callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenListener(this, callback));
    }
}
