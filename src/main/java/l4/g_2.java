package l4;

public final class g_2 {
    /**
     * Delegates to Preconditions.checkNotNullParameter, labelling the argument "frame".
     */
    public static final void a(coroutine.Continuation<?> frame) {
        internal.Preconditions.checkNotNullParameter(frame, "frame");
    }

}
