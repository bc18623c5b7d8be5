package internal;

/**
 * Marks the synthetic constructors of companion and default objects; only null is ever passed.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
