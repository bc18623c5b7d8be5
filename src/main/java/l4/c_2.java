package l4;

public abstract class c_2 extends a_2 {
    private j4.e_2 b;
    private transient coroutine.Continuation<Object> c;

    protected c_2(coroutine.Continuation<Object> completion, j4.e_2 context) {
        super(completion);
        this.b = context;
    }

    protected c_2(coroutine.Continuation<Object> completion) {
        this(completion, completion == null ? null : completion.c());
    }

    @Override
    public j4.e_2 c() {
        j4.e_2 coroutineContext = b;
        internal.Preconditions.checkNotNull(coroutineContext);
        return coroutineContext;
    }

    @Override
    protected void d() {
        coroutine.Continuation<Object> continuation = c;
        // Only an interceptor-produced continuation is handed back through i, never this.
        if (continuation != null && continuation != this) {
            j4.e_2.a_2 element = c().f(j4.d_2.O);
            internal.Preconditions.checkNotNull(element);
            ((j4.d_2) element).i(continuation);
        }
        this.c = b_2.a;
    }

    /**
     * Computed once and cached in c; falls back to this when there is no interceptor or it returns
     * null.
     */
    public final coroutine.Continuation<Object> e() {
        coroutine.Continuation continuation = c;
        if (continuation == null) {
            j4.d_2 interceptor = c().f(j4.d_2.O);
            if (interceptor == null || (continuation = interceptor.d(this)) == null) {
                continuation = this;
            }
            this.c = continuation;
        }
        return continuation;
    }
}
