/*
 * Builds chains of ContinuationImpl frames ending in a recording Sink and checks how resumeWith
 * travels through them. Each frame's result is passed outward to its completion, and a thrown
 * exception travels on as a failure result. A suspension marker stops the walk. A second test
 * shows that unwrapIntercepted asks the context's interceptor once and caches the wrapper, which
 * is released when the frame completes.
 */
package lib;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;

import app.coroutines.CoroutineFacade;
import coroutine.Continuation;
import j4.ContinuationInterceptor;
import j4.CoroutineContext;
import l4.ContinuationImpl;
import lang.ResultWrapper;

/** Suspended frames (l4): resume chain, failures, suspension, interception. */
public class ContinuationTest {
    /**
     * A context with no elements, so no interceptor is ever found in it.
     */
    static final CoroutineContext EMPTY = new CoroutineContext() {
        @Override
        public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
            return null;
        }
    };

    /**
     * End of every chain: it records each result it is resumed with, in order, so the tests can
     * read failures and values by index.
     */
    static class Sink implements Continuation<Object> {
        final CoroutineContext context;
        final List<Object> results = new ArrayList<>();

        Sink(CoroutineContext context) {
            this.context = context;
        }

        @Override
        public CoroutineContext getContext() {
            return context;
        }

        @Override
        public void resumeWith(Object result) {
            results.add(result);
        }
    }

    /**
     * Turns a lambda into a frame whose invokeSuspend is that lambda, linked to the given
     * completion.
     */
    static ContinuationImpl frame(Continuation<Object> completion, UnaryOperator<Object> body) {
        return new ContinuationImpl(completion) {
            @Override
            protected Object invokeSuspend(Object result) {
                return body.apply(result);
            }
        };
    }

    @Test
    public void resumeWalksTheChainWithValueFailureOrSuspension() {
        Sink sink = new Sink(EMPTY);
        // The outer body passes failures through unchanged, so the inner exception reaches the
        // sink as-is.
        UnaryOperator<Object> outer = r -> ResultWrapper.isFailure(r) ? r : "outer(" + r + ")";
        // The inner frame gets "x" and returns "inner(x)"; the outer frame receives that and the
        // sink gets "outer(inner(x))".
        frame(frame(sink, outer), r -> "inner(" + r + ")").resumeWith("x");
        assertEquals("outer(inner(x))", sink.results.get(0));

        IllegalStateException boom = new IllegalStateException("boom");
        // The thrown exception is boxed as a failure and becomes the sink's second result.
        frame(frame(sink, outer), r -> { throw boom; }).resumeWith("y");
        assertSame(boom, ResultWrapper.exceptionOrNull(sink.results.get(1)));

        List<Object> outerSaw = new ArrayList<>();
        ContinuationImpl watched = frame(sink, r -> outerSaw.add(r));
        // Returning the suspension marker ends the walk, so the outer body never runs and the sink
        // still holds only two results.
        frame(watched, r -> CoroutineFacade.getCoroutineSuspended()).resumeWith("z");
        assertTrue(outerSaw.isEmpty());
        assertEquals(2, sink.results.size());
    }

    @Test
    public void unwrapInterceptedAsksTheContextInterceptorOnceAndReleasesOnCompletion() {
        List<Continuation<?>> released = new ArrayList<>();
        ContinuationInterceptor interceptor = new ContinuationInterceptor() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Continuation<T> interceptContinuation(Continuation<T> continuation) {
                // The double cast through Object lets a Wrapped, which is not generic, be returned
                // as a Continuation of any type.
                return (Continuation<T>) (Object) new Wrapped(continuation);
            }

            @Override
            public void releaseInterceptedContinuation(Continuation<?> continuation) {
                released.add(continuation);
            }
        };
        // The interceptor is itself the context, so looking up the interceptor key in it finds
        // this interceptor.
        Sink sink = new Sink(interceptor);
        ContinuationImpl frame = frame(sink, r -> r);
        Continuation<?> intercepted = CoroutineFacade.unwrapIntercepted(frame);
        assertTrue(intercepted instanceof Wrapped);
        // The second call returns the same wrapper, so the interceptor is asked only once per
        // frame.
        assertSame(intercepted, CoroutineFacade.unwrapIntercepted(frame));
        // A continuation that is not a ContinuationImpl comes back unchanged.
        assertSame(sink, CoroutineFacade.unwrapIntercepted(sink));
        // Completing the frame hands the cached wrapper to releaseInterceptedContinuation exactly
        // once.
        frame.resumeWith("done");
        assertEquals("done", sink.results.get(0));
        assertEquals(1, released.size());
        assertSame(intercepted, released.get(0));

        ContinuationImpl plain = frame(new Sink(EMPTY), r -> r);
        assertSame(plain, CoroutineFacade.unwrapIntercepted(plain));
    }

    /**
     * Marks a continuation as intercepted and takes over the context of the continuation it wraps.
     */
    static class Wrapped extends Sink {
        final Continuation<?> inner;

        Wrapped(Continuation<?> inner) {
            super(inner.getContext());
            this.inner = inner;
        }
    }
}
