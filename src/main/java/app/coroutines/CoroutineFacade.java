/*
 * Static pass-throughs: unwrapIntercepted delegates to ContinuationUnwrapper, and
 * getCoroutineSuspended returns the marker from CoroutineMarkers.getMarker.
 */
package app.coroutines;

import coroutine.Continuation;

public final class CoroutineFacade extends CoroutineMarkers {
    public static Continuation unwrapIntercepted(Continuation continuation) {
        return ContinuationUnwrapper.unwrapIntercepted(continuation);
    }

    public static Object getCoroutineSuspended() {
        return CoroutineMarkers.getMarker();
    }
}
