/*
 * Always answers null, so BaseContinuationImpl.toString falls back to the frame's class name.
 */
package l4;

/**
 * Source position of a frame for its toString. The frames carry no debug metadata, so there is none.
 */
final class DebugMetadata {
    private DebugMetadata() {
    }

    static StackTraceElement getStackTraceElement(BaseContinuationImpl frame) {
        return null;
    }
}
