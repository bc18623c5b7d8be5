/*
 * Represents a closed integer range with step 1 on top of IntProgression; a range is empty when
 * first is greater than last.
 */
package ranges;

import internal.ConstructorMarker;

/**
 * Represents a range of values of type `Int`.
 */
public final class IntRange extends IntProgression {
    public static final Companion Companion;
    private static final IntRange EMPTY;

    static {
        Companion = new IntRange.Companion(null);
        // EMPTY is 1..0, which is empty because first exceeds last.
        EMPTY = new IntRange(1, 0);
    }

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public boolean equals(Object other) {
        if(other instanceof IntRange) {
            // Endpoints are compared unless both ranges are empty; any two empty ranges are equal,
            // for example 1..0 and 5..2.
            if(!this.isEmpty() || !((IntRange)other).isEmpty()) {
                IntRange range = (IntRange)other;
                return this.getFirst() == range.getFirst() && this.getLast() == range.getLast();
            }

            return true;
        }

        return false;
    }

    public int hashCode() {
        // All empty ranges share the hash -1, which keeps them consistent with equals; for example
        // 2..5 hashes to 2*31+5 = 67.
        return this.isEmpty()?-1:this.getFirst() * 31 + this.getLast();
    }

    public boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    public boolean contains(int value) {
        return this.getFirst() <= value && value <= this.getLast();
    }

    public String toString() {
        return this.getFirst() + ".." + this.getLast();
    }

    /**
     * Companion holds no members of its own; the constructor that takes a ConstructorMarker simply
     * calls the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
