/*
 * Gives a continuation frame a coroutine context and a cached interceptor wrapper. intercepted()
 * asks the context's ContinuationInterceptor once and keeps the answer. releaseIntercepted, called
 * by BaseContinuationImpl.resumeWith after the frame completes, hands that wrapper back and stores
 * CompletedContinuation.INSTANCE in its place.
 */
package l4;

public abstract class ContinuationImpl extends BaseContinuationImpl {
    private j4.CoroutineContext context;
    /**
     * Holds null until intercepted() first runs, then the wrapper or this, and after release the
     * completed marker; being transient, it is left out of serialization.
     */
    private transient coroutine.Continuation<Object> intercepted;

    protected ContinuationImpl(coroutine.Continuation<Object> completion, j4.CoroutineContext context) {
        super(completion);
        this.context = context;
    }

    protected ContinuationImpl(coroutine.Continuation<Object> completion) {
        // Takes the completion's context; a null completion leaves the context null, and
        // getContext then fails its null check.
        this(completion, completion == null ? null : completion.getContext());
    }

    @Override
    public j4.CoroutineContext getContext() {
        j4.CoroutineContext coroutineContext = context;
        internal.Preconditions.checkNotNull(coroutineContext);
        return coroutineContext;
    }

    @Override
    protected void releaseIntercepted() {
        coroutine.Continuation<Object> continuation = intercepted;
        // Only an interceptor-produced continuation is handed back to the interceptor, never this.
        if (continuation != null && continuation != this) {
            j4.CoroutineContext.Element element = getContext().get(j4.ContinuationInterceptor.KEY);
            internal.Preconditions.checkNotNull(element);
            ((j4.ContinuationInterceptor) element).releaseInterceptedContinuation(continuation);
        }
        // Set even when nothing was handed back, so a later intercepted() call returns the
        // completed marker instead of building a new wrapper.
        this.intercepted = CompletedContinuation.INSTANCE;
    }

    /**
     * Computed once and cached in intercepted; falls back to this when there is no interceptor or it returns
     * null.
     */
    public final coroutine.Continuation<Object> intercepted() {
        coroutine.Continuation continuation = intercepted;
        if (continuation == null) {
            j4.ContinuationInterceptor interceptor = getContext().get(j4.ContinuationInterceptor.KEY);
            if (interceptor == null || (continuation = interceptor.interceptContinuation(this)) == null) {
                continuation = this;
            }
            this.intercepted = continuation;
        }
        return continuation;
    }
}
