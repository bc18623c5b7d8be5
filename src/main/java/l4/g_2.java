package l4;

public final class g_2 {
    /**
     * Delegates to s4.g_2.e, labelling the argument "frame".
     */
    public static final void a(j4.c_2<?> frame) {
        s4.g_2.e(frame, "frame");
    }

}
