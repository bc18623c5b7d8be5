package lang;

import internal.Preconditions;
import platform.PlatformImplementations;

/**
 * 다른 예외를 억제된 예외(suppressed)로 덧붙인다.
 * 같은 예외 객체는 자기 자신에게 덧붙이지 않는다.
 */
class ExceptionHelper {
    public static void addSuppressed(Throwable receiver, Throwable exception) {
        Preconditions.checkNotNullParameter(receiver, "<this>");
        Preconditions.checkNotNullParameter(exception, "exception");
        // A throwable cannot suppress itself. The standard addSuppressed rejects that with
        // IllegalArgumentException, so the same object is skipped.
        if (receiver != exception) {
            PlatformImplementations.INSTANCE.addSuppressed(receiver, exception);
        }
    }
}
