/*
 * One shared sentinel; callers compare returned values with getMarker() by identity, and toString
 * only names it when printed.
 */
package app.coroutines;

/**
 * Holds the marker a frame returns when it suspends instead of producing a value.
 */
public class CoroutineMarkers {
    private static final Object MARKER = new Object() {
        @Override
        public String toString() {
            return "COROUTINE_SUSPENDED";
        }
    };

    public static Object getMarker() {
        return MARKER;
    }
}
