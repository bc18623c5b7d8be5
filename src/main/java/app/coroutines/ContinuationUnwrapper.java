package app.coroutines;

import internal.Preconditions;
import coroutine.Continuation;
import l4.ContinuationImpl;

/**
 * Only a ContinuationImpl frame can supply an intercepted form; any other continuation, or a null
 * intercepted(), comes back unchanged.
 */
class ContinuationUnwrapper {
    // Returns the intercepted continuation when one is available, else the given one.
    public static <T> Continuation<T> unwrapIntercepted(Continuation<? super T> continuation) {
        Preconditions.checkNotNullParameter(continuation, "<this>");
        ContinuationImpl impl = continuation instanceof ContinuationImpl ? (ContinuationImpl)continuation : null;
        if (impl != null) {
            Continuation<Object> intercepted = impl.intercepted();
            if (intercepted != null) {
                continuation = intercepted;
            }
        }

        return (Continuation<T>) continuation;
    }
}
