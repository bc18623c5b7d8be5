package l4;

/**
 * Stored in place of the intercepted continuation once a frame has completed; it cannot be used.
 */
final class b_2 implements coroutine.Continuation<Object> {
    static final b_2 a = new b_2();

    private b_2() {
    }

    @Override
    public j4.e_2 c() {
        throw new IllegalStateException("This continuation is already complete");
    }

    @Override
    public void g(Object result) {
        throw new IllegalStateException("This continuation is already complete");
    }

    @Override
    public String toString() {
        return "This continuation is already complete";
    }
}
