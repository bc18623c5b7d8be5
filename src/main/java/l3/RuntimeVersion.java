/*
 * Returns the current library version as major.minor.patch text, or null when the Version class
 * cannot be loaded.
 */
package l3;

import lang.Version;

public final class RuntimeVersion {
    public static String get() {
        // the class may be missing at runtime; report null in that case
        try {
            return Version.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            // Only NoClassDefFoundError is caught; any other error from toString still propagates.
            return null;
        }
    }
}
