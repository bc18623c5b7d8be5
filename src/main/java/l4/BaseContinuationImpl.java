/*
 * Base for one suspended frame in a chain of continuations, where each frame holds the completion
 * it reports to. resumeWith runs this frame's invokeSuspend and boxes the outcome, or a failure
 * wrapping whatever was thrown. It then feeds that result outward in a loop, releasing each
 * finished frame's interception hook. A suspend marker from invokeSuspend stops the walk at once.
 */
package l4;

import java.io.Serializable;

public abstract class BaseContinuationImpl implements coroutine.Continuation<Object>, CoroutineStackFrame, Serializable {
    /**
     * The continuation resumed when this frame finishes; resumeWith requires it to be non-null.
     */
    private coroutine.Continuation<Object> completion;

    protected BaseContinuationImpl(coroutine.Continuation<Object> completion) {
        this.completion = completion;
    }

    protected abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineStackFrame getCallerFrame() {
        coroutine.Continuation<Object> continuation = this.completion;
        if (continuation instanceof CoroutineStackFrame) {
            return (CoroutineStackFrame) continuation;
        }
        return null;
    }

    /**
     * Does nothing here; ContinuationImpl overrides it to give back its intercepted continuation.
     * resumeWith calls it once per frame, after a real outcome.
     */
    protected void releaseIntercepted() {

    }

    /**
     * Resumes this frame, then each enclosing BaseContinuationImpl frame in turn, feeding each outcome
     * upward; the first continuation of another kind is resumed once at the end.
     */
    @Override
    public final void resumeWith(Object result) {
        coroutine.Continuation current = this;
        // walks the completion chain in a loop instead of recursing
        do {
            DebugProbes.probeCoroutineResumed(current);
            BaseContinuationImpl param = (BaseContinuationImpl) current;
            // The completion is read before invokeSuspend runs, so the loop can move outward once
            // this frame is done.
            current = param.completion;
            internal.Preconditions.checkNotNull(current);
            try {
                Object outcome = param.invokeSuspend(result);
                // Returning the CoroutineMarkers.getMarker() marker stops the walk without resuming any outer frame
                // or calling releaseIntercepted().
                if (outcome == app.coroutines.CoroutineMarkers.getMarker()) {
                    return;
                }
                result = lang.ResultWrapper.box(outcome);
            } catch (Throwable th) {
                result = lang.ResultWrapper.box(lang.FailureFactory.createFailure(th));
            }
            param.releaseIntercepted();
        } while (current instanceof BaseContinuationImpl);
        // Reached after the last BaseContinuationImpl frame completes; the outer continuation
        // receives the final boxed result once.
        current.resumeWith(result);
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        return DebugMetadata.getStackTraceElement(this);
    }

    @Override
    public String toString() {
        Object element = getStackTraceElement();
        if (element == null) {
            // With no stack trace element, which DebugMetadata never supplies, the text becomes
            // "Continuation at " plus the class name.
            element = getClass().getName();
        }
        return "Continuation at " + element;
    }
}
