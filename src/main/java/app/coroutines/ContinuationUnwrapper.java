package app.coroutines;

import checks.NullChecks;
import coroutine.Continuation;
import coroutine.BaseContinuation;

/**
 * Only a BaseContinuation can supply an intercepted form; any other continuation, or a null
 * intercepted(), comes back unchanged.
 */
class ContinuationUnwrapper {
    // Returns the intercepted continuation when one is available, else the given one.
    public static <T> Continuation<T> unwrapIntercepted(Continuation<? super T> continuation) {
        NullChecks.checkParameterNotNull(continuation, "<this>");
        BaseContinuation impl = continuation instanceof BaseContinuation ? (BaseContinuation)continuation : null;
        if (impl != null) {
            Continuation<Object> intercepted = impl.intercepted();
            if (intercepted != null) {
                continuation = intercepted;
            }
        }

        return (Continuation<T>) continuation;
    }
}
