package coroutine;

/**
 * A suspended computation waiting for its result: resumeWith(result) resumes it with a value or a
 * ResultWrapper.Failure, getContext() is the context it runs in.
 */
public interface Continuation<T> {
    j4.CoroutineContext getContext();

    void resumeWith(Object result);
}
