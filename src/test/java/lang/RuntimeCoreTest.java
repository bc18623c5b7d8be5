/*
 * Plain JUnit checks of small runtime-library types, with no Android runtime involved. Pair
 * equality, hash and text; a result box where a failure is a wrapper object and a success is the
 * bare value; adding suppressed exceptions; a three-part Version packed into one int; and IntRange
 * and IntProgression iteration and equality. The last test checks that the default Random draws
 * its numbers from the platform generator. Each test builds its own values, and none of them share
 * state.
 */
package lang;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import app.model.Random;
import ranges.IntProgression;
import ranges.IntRange;

/** Runtime-library fragments: pair, result box, suppressed exceptions, version, int ranges, tier. */
public class RuntimeCoreTest {

    @Test
    public void pairComparesBothComponents() {
        Pair<Integer, Integer> pair = new Pair<>(2, 3);
        assertEquals(new Pair<>(2, 3), pair);
        // The hash for (2, 3) is pinned at 65, so any change to Pair's hash formula shows up here.
        assertEquals(65, pair.hashCode());
        assertEquals("(2, 3)", pair.toString());
        assertNotEquals(new Pair<>(2, 4), pair);
        // A null component must compare without throwing and still differ from a non-null one.
        assertNotEquals(new Pair<>(null, 3), pair);
        assertEquals(new Pair<>(null, null), new Pair<>(null, null));
    }

    @Test
    public void resultIsValueOrFailure() {
        IllegalStateException boom = new IllegalStateException("boom");
        // A failure is a ResultWrapper.Failure that holds the exception, compares by it and prints
        // it inside "Failure(...)".
        Object failure = FailureFactory.createFailure(boom);
        assertTrue(ResultWrapper.isFailure(failure));
        assertSame(boom, ResultWrapper.exceptionOrNull(failure));
        assertEquals(new ResultWrapper.Failure(boom), failure);
        assertEquals("Failure(java.lang.IllegalStateException: boom)", failure.toString());

        // A success is not wrapped: box returns the value itself, which is why it equals the plain
        // string.
        Object success = ResultWrapper.box("value");
        assertEquals("value", success);
        assertTrue(ResultWrapper.isSuccess(success));
        assertNull(ResultWrapper.exceptionOrNull(success));
        // null is a valid success value, not a failure.
        assertTrue(ResultWrapper.isSuccess(null));
        try {
            FailureFactory.createFailure(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Parameter specified as non-null is null: exception", e.getMessage());
        }
    }

    @Test
    public void addsSuppressedExceptionButNotItself() {
        Exception main = new Exception("main");
        Exception other = new Exception("other");
        ExceptionHelper.addSuppressed(main, other);
        // Throwable.addSuppressed throws IllegalArgumentException for self-suppression, so the
        // helper must skip main being added to itself; only other ends up suppressed.
        ExceptionHelper.addSuppressed(main, main);
        assertArrayEquals(new Throwable[] {other}, main.getSuppressed());
    }

    @Test
    public void versionComparesAndIsReported() {
        Version current = Version.CURRENT;
        assertEquals(new Version(1, 8, 22), current);
        // Packing each component into a byte gives 1 * 65536 + 8 * 256 + 22 = 67606, and the same
        // packing makes 2.0.0 compare above 1.255.255.
        assertEquals(67606, current.hashCode());
        assertTrue(current.compareTo(new Version(1, 9, 0)) < 0);
        assertTrue(new Version(2, 0, 0).compareTo(new Version(1, 255, 255)) > 0);
        assertEquals("1.8.22", l3.RuntimeVersion.get());
    }

    @Test
    public void versionRejectsComponentsOutOfRangeAndNullOther() {
        try {
            // 256 is past the 0..255 range a byte allows, and the message echoes all three
            // components.
            new Version(1, 256, 0);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Version components are out of range: 1.256.0", e.getMessage());
        }
        try {
            Version.CURRENT.compareTo(null);
            fail();
        } catch (NullPointerException e) {
            // The null check names the parameter "other" at the end of its message.
            assertTrue(e.getMessage().endsWith(": other"));
        }
    }

    @Test
    public void intRangeContainsIteratesAndEmptyRangesAreEqual() {
        IntRange range = new IntRange(1, 4);
        assertTrue(range.contains(1) && range.contains(4));
        assertFalse(range.contains(0) || range.contains(5));
        assertEquals(Arrays.asList(1, 2, 3, 4), toList(range));
        assertEquals(Arrays.asList(3), toList(new IntRange(3, 3)));
        assertEquals(new IntRange(1, 4), range);
        assertEquals(35, range.hashCode());

        // An empty range has first greater than last; all empty ranges equal each other whatever
        // their bounds and share the hash -1.
        IntRange empty = new IntRange(5, 3);
        assertTrue(empty.isEmpty());
        assertTrue(toList(empty).isEmpty());
        assertEquals(new IntRange(1, 0), empty);
        assertEquals(-1, empty.hashCode());
        assertNotEquals(empty, range);
        // the iterator stops on exact equality, so last must be the last reachable value
        assertEquals(Arrays.asList(1, 4, 7), toList(new IntProgression(1, 9, 3)));
        assertEquals(Arrays.asList(10, 6, 2), toList(new IntProgression(10, 1, -4)));
    }

    @Test
    public void defaultRandomGivesNumbersOfThePlatformRandom() {
        // The default must be the platform-backed generator, not the Random.Default object itself.
        assertFalse(Random.getDefaultRandom() instanceof Random.Default);
        Set<Integer> numbers = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            numbers.add(Random.DEFAULT.nextInt());
        }
        // Twenty draws with more than one distinct value rule out a constant source.
        assertTrue(numbers.size() > 1);
    }

    /**
     * Drains any Iterable through for-each and unboxes each value, so ranges and progressions can
     * be compared as lists.
     */
    private static List<Integer> toList(Iterable<Integer> values) {
        List<Integer> list = new ArrayList<>();
        for (int v : values) {
            list.add(v);
        }
        return list;
    }
}
