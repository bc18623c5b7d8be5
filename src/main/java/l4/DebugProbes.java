package l4;

public final class DebugProbes {
    /**
     * Delegates to Preconditions.checkNotNullParameter, labelling the argument "frame".
     */
    public static final void probeCoroutineResumed(coroutine.Continuation<?> frame) {
        internal.Preconditions.checkNotNullParameter(frame, "frame");
    }

}
