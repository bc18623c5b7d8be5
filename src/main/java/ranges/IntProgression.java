/*
 * Keeps an arithmetic progression as first, a precomputed last and a non-zero step, and hands
 * these three to IntProgressionIterator on each iteration.
 */
package ranges;

/**
 * Int values from first towards endInclusive by step; last is the last value actually reached.
 */
public class IntProgression implements Iterable<Integer> {
    private final int first;
    private final int last;
    private final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.first = start;
        this.last = lastElement(start, endInclusive, step);
        this.step = step;
    }

    /**
     * Remainder made non-negative for positive b: mod(-1, 3) gives -1 % 3 = -1, then -1 + 3 = 2.
     */
    private static int mod(int a, int b) {
        int m = a % b;
        return m >= 0 ? m : m + b;
    }

    /**
     * Pulls end back onto the step grid from start: for 1..9 step 3, mod(9,3)=0 and mod(1,3)=1,
     * mod(-1,3)=2, so last is 9-2=7 (1,4,7). When start is already past end, end itself is
     * returned, so last lies before first.
     */
    private static int lastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - mod(mod(end, step) - mod(start, step), step);
        }
        // Mirror for negative steps using -step: for 10 down to 2 step -3, mod(10,3)=1,
        // mod(2,3)=2, mod(-1,3)=2, so last is 2+2=4 (10,7,4).
        return start <= end ? end : end + mod(mod(start, -step) - mod(end, -step), -step);
    }

    public final int getFirst() {
        return first;
    }

    public final int getLast() {
        return last;
    }

    public final int getStep() {
        return step;
    }

    @Override
    public IntProgressionIterator iterator() {
        return new IntProgressionIterator(first, last, step);
    }
}
