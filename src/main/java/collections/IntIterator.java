package collections;

import java.util.Iterator;

/**
 * Iterator over int values that avoids boxing for callers of nextInt().
 */
public abstract class IntIterator implements Iterator<Integer> {
    public abstract int nextInt();

    @Override
    public final Integer next() {
        return nextInt();
    }
}
