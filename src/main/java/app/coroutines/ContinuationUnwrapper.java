package app.coroutines;

import internal.Preconditions;
import coroutine.Continuation;
import l4.c_2;

/**
 * Only a c_2 frame can supply an intercepted form; any other continuation, or a null
 * e(), comes back unchanged.
 */
class ContinuationUnwrapper {
    // Returns the intercepted continuation when one is available, else the given one.
    public static <T> Continuation<T> unwrapIntercepted(Continuation<? super T> continuation) {
        Preconditions.checkNotNullParameter(continuation, "<this>");
        c_2 impl = continuation instanceof c_2 ? (c_2)continuation : null;
        if (impl != null) {
            Continuation<Object> intercepted = impl.e();
            if (intercepted != null) {
                continuation = intercepted;
            }
        }

        return (Continuation<T>) continuation;
    }
}
