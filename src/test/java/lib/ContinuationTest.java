package lib;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;

import app.coroutines.CoroutineFacade;
import coroutine.Continuation;
import j4.d_2;
import j4.e_2;
import l4.c_2;
import lang.ResultWrapper;

/** Suspended frames (l4): resume chain, failures, suspension, interception. */
public class ContinuationTest {
    static final e_2 EMPTY = new e_2() {
        @Override
        public <E extends e_2.a_2> E f(e_2.b_2<E> key) {
            return null;
        }
    };

    static class Sink implements Continuation<Object> {
        final e_2 context;
        final List<Object> results = new ArrayList<>();

        Sink(e_2 context) {
            this.context = context;
        }

        @Override
        public e_2 c() {
            return context;
        }

        @Override
        public void g(Object result) {
            results.add(result);
        }
    }

    static c_2 frame(Continuation<Object> completion, UnaryOperator<Object> body) {
        return new c_2(completion) {
            @Override
            protected Object a(Object result) {
                return body.apply(result);
            }
        };
    }

    @Test
    public void resumeWalksTheChainWithValueFailureOrSuspension() {
        Sink sink = new Sink(EMPTY);
        UnaryOperator<Object> outer = r -> ResultWrapper.isFailure(r) ? r : "outer(" + r + ")";
        frame(frame(sink, outer), r -> "inner(" + r + ")").g("x");
        assertEquals("outer(inner(x))", sink.results.get(0));

        IllegalStateException boom = new IllegalStateException("boom");
        frame(frame(sink, outer), r -> { throw boom; }).g("y");
        assertSame(boom, ResultWrapper.exceptionOrNull(sink.results.get(1)));

        List<Object> outerSaw = new ArrayList<>();
        c_2 watched = frame(sink, r -> outerSaw.add(r));
        frame(watched, r -> CoroutineFacade.getUnit()).g("z");
        assertTrue(outerSaw.isEmpty());
        assertEquals(2, sink.results.size());
    }

    @Test
    public void unwrapInterceptedAsksTheContextInterceptorOnceAndReleasesOnCompletion() {
        List<Continuation<?>> released = new ArrayList<>();
        d_2 interceptor = new d_2() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Continuation<T> d(Continuation<T> continuation) {
                return (Continuation<T>) (Object) new Wrapped(continuation);
            }

            @Override
            public void i(Continuation<?> continuation) {
                released.add(continuation);
            }
        };
        Sink sink = new Sink(interceptor);
        c_2 frame = frame(sink, r -> r);
        Continuation<?> intercepted = CoroutineFacade.unwrapIntercepted(frame);
        assertTrue(intercepted instanceof Wrapped);
        assertSame(intercepted, CoroutineFacade.unwrapIntercepted(frame));
        assertSame(sink, CoroutineFacade.unwrapIntercepted(sink));
        frame.g("done");
        assertEquals("done", sink.results.get(0));
        assertEquals(1, released.size());
        assertSame(intercepted, released.get(0));

        c_2 plain = frame(new Sink(EMPTY), r -> r);
        assertSame(plain, CoroutineFacade.unwrapIntercepted(plain));
    }

    static class Wrapped extends Sink {
        final Continuation<?> inner;

        Wrapped(Continuation<?> inner) {
            super(inner.c());
            this.inner = inner;
        }
    }
}
