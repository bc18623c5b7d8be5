/*
 * Exposes a suspended frame's caller and source position so that a chain of frames can be walked
 * outward.
 */
package l4;

/**
 * getCallerFrame() returns the enclosing frame or null; getStackTraceElement() may return null.
 */
public interface CoroutineStackFrame {
    CoroutineStackFrame getCallerFrame();

    StackTraceElement getStackTraceElement();

}
