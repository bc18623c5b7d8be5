/*
 * Checks each listed su path in order and returns true at the first that exists; only when none
 * does is the result whether a debugger is attached right now.
 */
package util;

import android.os.Debug;

import java.io.File;

/**
 * The environment check at start: a rooted device (an su binary on the usual paths) or an
 * attached debugger counts as an error.
 */
public class ErrorChecker {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    public static boolean hasError() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return Debug.isDebuggerConnected();
    }
}
