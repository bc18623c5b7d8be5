package l4;

import java.io.Serializable;

public abstract class a_2 implements coroutine.Continuation<Object>, d_2, Serializable {
    private coroutine.Continuation<Object> a;

    protected a_2(coroutine.Continuation<Object> completion) {
        this.a = completion;
    }

    protected abstract Object a(Object result);

    @Override
    public d_2 b() {
        coroutine.Continuation<Object> continuation = this.a;
        if (continuation instanceof d_2) {
            return (d_2) continuation;
        }
        return null;
    }

    protected void d() {

    }

    /**
     * Resumes this frame, then each enclosing a_2 frame in turn, feeding each outcome upward; the
     * first non-a_2 continuation is resumed once at the end.
     */
    @Override
    public final void g(Object result) {
        coroutine.Continuation current = this;
        // walks the completion chain in a loop instead of recursing
        do {
            g_2.a(current);
            a_2 param = (a_2) current;
            current = param.a;
            internal.Preconditions.checkNotNull(current);
            try {
                Object outcome = param.a(result);
                // Returning the CoroutineMarkers.getMarker() marker stops the walk without resuming any outer frame
                // or calling d().
                if (outcome == app.coroutines.CoroutineMarkers.getMarker()) {
                    return;
                }
                result = lang.ResultWrapper.box(outcome);
            } catch (Throwable th) {
                lang.ResultWrapper.ResultSlot companion = lang.ResultWrapper.Companion;
                result = lang.ResultWrapper.box(lang.FailureFactory.createFailure(th));
            }
            param.d();
        } while (current instanceof a_2);
        current.g(result);
    }

    @Override
    public StackTraceElement k() {
        return f_2.d(this);
    }

    @Override
    public String toString() {
        Object element = k();
        if (element == null) {
            element = getClass().getName();
        }
        return "Continuation at " + element;
    }
}
