package l4;

/**
 * b() returns the enclosing frame or null; k() may return null.
 */
public interface d_2 {
    d_2 b();

    StackTraceElement k();

}
