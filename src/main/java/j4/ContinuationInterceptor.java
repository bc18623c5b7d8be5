package j4;

import coroutine.Continuation;

/**
 * Context element that wraps continuations: interceptContinuation() gives the intercepted form (null
 * keeps the original), releaseInterceptedContinuation() releases one it gave once its frame has completed.
 */
public interface ContinuationInterceptor extends CoroutineContext.Element {
    CoroutineContext.Key<ContinuationInterceptor> KEY = new CoroutineContext.Key<ContinuationInterceptor>() {
    };

    <T> Continuation<T> interceptContinuation(Continuation<T> continuation);

    void releaseInterceptedContinuation(Continuation<?> continuation);

    @Override
    @SuppressWarnings("unchecked")
    default <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return key == KEY ? (E) this : null;
    }
}
