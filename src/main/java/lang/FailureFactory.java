/*
 * Wraps a non-null exception in ResultWrapper.Failure and returns it as a plain Object result.
 */
package lang;

import internal.Preconditions;

public final class FailureFactory {
    public static final Object createFailure(Throwable exception) {
        Preconditions.checkNotNullParameter(exception, "exception");
        return new ResultWrapper.Failure(exception);
    }
}
