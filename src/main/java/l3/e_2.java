package l3;

import lang.StateHolder;

public final class e_2 {
    public static String a() {
        // the class may be missing at runtime; report null in that case
        try {
            return StateHolder.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            // Only NoClassDefFoundError is caught; any other error from toString still propagates.
            return null;
        }
    }
}
