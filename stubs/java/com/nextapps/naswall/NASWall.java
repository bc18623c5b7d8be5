// Stand-in for the NASWall offer-wall SDK (com.nextapps.naswall.NASWall): init records the mode; open
// opens nothing here (no offer wall can be had) and says so to the user.
package com.nextapps.naswall;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class NASWall {
    private static boolean initialized;
    private static boolean testMode;

    private NASWall() {
    }

    public static void init(Context context, boolean testMode) {
        NASWall.initialized = true;
        NASWall.testMode = testMode;
    }

    public static void open(Activity activity, String userId) {
        if (!initialized) {
            throw new IllegalStateException("NASWall.init was not called");
        }
        String text = "NASWall offer wall is not available in this build" + (testMode ? " (test mode)" : "");
        Log.i("NASWall", text + "; user " + userId);
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
