package l4;

/**
 * Source position of a frame for its toString. The frames carry no debug metadata, so there is none.
 */
final class f_2 {
    private f_2() {
    }

    static StackTraceElement d(a_2 frame) {
        return null;
    }
}
