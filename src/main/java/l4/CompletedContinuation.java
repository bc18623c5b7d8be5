/*
 * A single shared object that ContinuationImpl.releaseIntercepted stores once a frame is done.
 * getContext and resumeWith both throw IllegalStateException, so any later use of the finished
 * frame fails at once.
 */
package l4;

/**
 * Stored in place of the intercepted continuation once a frame has completed; it cannot be used.
 */
final class CompletedContinuation implements coroutine.Continuation<Object> {
    static final CompletedContinuation INSTANCE = new CompletedContinuation();

    private CompletedContinuation() {
    }

    @Override
    public j4.CoroutineContext getContext() {
        throw new IllegalStateException("This continuation is already complete");
    }

    @Override
    public void resumeWith(Object result) {
        throw new IllegalStateException("This continuation is already complete");
    }

    @Override
    public String toString() {
        return "This continuation is already complete";
    }
}
