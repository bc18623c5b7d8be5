package l4;

import java.io.Serializable;

public abstract class a_2 implements j4.c_2<Object>, d_2, Serializable {
    private j4.c_2<Object> a;
    protected abstract Object a(Object result);

    @Override
    public d_2 b() {
        j4.c_2<Object> continuation = this.a;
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
        j4.c_2 current = this;
        // walks the completion chain in a loop instead of recursing
        do {
            g_2.a(current);
            a_2 param = (a_2) current;
            current = param.a;
            s4.g_2.b(current);
            try {
                Object outcome = param.a(result);
                // Returning the k4.b_2.b() marker stops the walk without resuming any outer frame
                // or calling d().
                if (outcome == k4.b_2.b()) {
                    return;
                }
                result = g4.g_2.a(outcome);
            } catch (Throwable th) {
                g4.g_2.a_2 companion = g4.g_2.a;
                result = g4.g_2.a(g4.h_2.a(th));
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
