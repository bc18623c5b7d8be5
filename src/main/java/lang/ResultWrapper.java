/*
 * Represents an outcome as a plain Object: any value that is not a ResultWrapper.Failure counts as
 * success, and a Failure holds the thrown exception. The static helpers inspect such an Object,
 * and box returns its argument unchanged, so success values are stored without wrapping.
 */
package lang;

import java.io.Serializable;
import internal.ConstructorMarker;
import internal.Preconditions;

/**
 * 작업 성공과 실패를 하나의 결과 값으로 표현하기 위한 전용 결과 상자다.
 */
public final class ResultWrapper<T> implements Serializable {
    public static final Companion Companion = new Companion(null);

    /**
     * 실패한 결과의 예외를 담는다.
     */
    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Preconditions.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        /**
         * 같은 예외를 담은 Failure인지 확인한다.
         */
        @Override
        public boolean equals(Object other) {
            // Two Failures are equal when their exceptions are equal by Preconditions.areEqual;
            // hashCode uses the exception's hash so that it agrees with this.
            if (other instanceof Failure) {
                if (Preconditions.areEqual(this.exception, ((Failure) other).exception)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }

    public static <T> Object box(Object obj) {
        return obj;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }

    public static final Throwable exceptionOrNull(Object result) {
        if (result instanceof Failure) {
            return ((Failure) result).exception;
        }
        return null;
    }

    public static final boolean isFailure(Object result) {
        return result instanceof Failure;
    }

    /**
     * null also counts as success, because null is not an instance of Failure; exceptionOrNull
     * returns null for it.
     */
    public static final boolean isSuccess(Object result) {
        return !(result instanceof Failure);
    }
}
