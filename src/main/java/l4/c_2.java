package l4;

public abstract class c_2 extends a_2 {
    private j4.e_2 b;
    private transient j4.c_2<Object> c;

    @Override
    public j4.e_2 c() {
        j4.e_2 coroutineContext = b;
        s4.g_2.b(coroutineContext);
        return coroutineContext;
    }

    @Override
    protected void d() {
        j4.c_2<Object> continuation = c;
        // Only an interceptor-produced continuation is handed back through i, never this.
        if (continuation != null && continuation != this) {
            j4.e_2.a_2 element = c().f(j4.d_2.O);
            s4.g_2.b(element);
            ((j4.d_2) element).i(continuation);
        }
        this.c = b_2.a;
    }

    /**
     * Computed once and cached in c; falls back to this when there is no interceptor or it returns
     * null.
     */
    public final j4.c_2<Object> e() {
        j4.c_2 continuation = c;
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
