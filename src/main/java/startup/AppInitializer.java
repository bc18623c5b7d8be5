/*
 * Copies the TOKEN preference into AppConfig.token only while the in-memory token is empty, so a
 * token already set in this process is never overwritten; a missing preference leaves it empty.
 */
package startup;

import android.content.Context;
import android.preference.PreferenceManager;

import config.AppConfig;

/**
 * Process-wide set-up at start: the token stored by the last setup comes back into AppConfig, so
 * requests made before the new setup reply (a push, the chat store) can be encrypted.
 */
public class AppInitializer {

    public static void initialize(Context context) {
        if (AppConfig.token.isEmpty()) {
            AppConfig.token = PreferenceManager.getDefaultSharedPreferences(context).getString("TOKEN", "");
        }
    }
}
