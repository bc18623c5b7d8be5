package coroutine;

/**
 * A suspended computation waiting for its result: g(result) resumes it with a value or a
 * ResultWrapper.Failure, c() is the context it runs in.
 */
public interface Continuation<T> {
    j4.e_2 c();

    void g(Object result);
}
