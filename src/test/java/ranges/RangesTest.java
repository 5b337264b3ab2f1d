/*
 * Plain JUnit checks, with no Android runner, of closed int, long and float ranges, long
 * progressions and their iterators. They pin both bounds as inclusive and a start above the end as
 * empty. They also check that all empty ranges are equal, that a stepped progression ends on its
 * last reachable element, and that iterators stop at their end instead of overflowing.
 */
package ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class RangesTest {

    @Test
    public void intRangeHoldsItsBoundsAndIteratesThem() {
        IntRange range = new IntRange(2, 5);
        assertTrue(range.contains(2) && range.contains(5));
        assertFalse(range.contains(6));
        List<Integer> seen = new ArrayList<>();
        for (int value : range) {
            seen.add(value);
        }
        assertEquals(List.of(2, 3, 4, 5), seen);
        assertEquals("2..5", range.toString());
        // 31 * 2 + 5 = 67, so the hash folds start and end together.
        assertEquals(67, range.hashCode());
    }

    @Test
    public void emptyRangesAreEqualWhateverTheirBounds() {
        assertTrue(new IntRange(9, 3).isEmpty());
        assertEquals(IntRange.EMPTY, new IntRange(9, 3));
        // Every empty range hashes to -1, which is consistent with all of them equalling EMPTY.
        assertEquals(-1, new IntRange(9, 3).hashCode());
        assertEquals(LongRange.EMPTY, new LongRange(7L, -7L));
        assertFalse(new LongRange(1L, 3L).equals(new LongRange(1L, 4L)));
        // Float ranges built by RangesKt also count a start above the end as empty, and equal each
        // other.
        assertTrue(RangesKt.rangeTo(2f, 1f).isEmpty());
        assertEquals(RangesKt.rangeTo(2f, 1f), RangesKt.rangeTo(5f, 0f));
    }

    @Test
    public void longProgressionStopsOnTheLastElementItCanReach() {
        LongProgression progression = new LongProgression(1L, 10L, 4L);
        // From 1 in steps of 4 the elements are 1, 5 and 9; the next, 13, passes 10, so 9 is the
        // last.
        assertEquals(9L, progression.getLast());
        List<Long> seen = new ArrayList<>();
        for (long value : progression) {
            seen.add(value);
        }
        assertEquals(List.of(1L, 5L, 9L), seen);
        List<Long> down = new ArrayList<>();
        // A negative step counts down: 5, 3, 1, and then -1 would fall below the end 0.
        new LongProgression(5L, 0L, -2L).forEach(down::add);
        assertEquals(List.of(5L, 3L, 1L), down);
    }

    @Test(expected = IllegalArgumentException.class)
    public void longProgressionRefusesAZeroStep() {
        new LongProgression(0L, 5L, 0L);
    }

    @Test
    public void exhaustedIteratorThrowsAndNeverWraps() {
        // This ends exactly at Integer.MAX_VALUE; an iterator that stepped past it would wrap to
        // MIN_VALUE and keep going.
        IntProgressionIterator iterator = new IntProgressionIterator(Integer.MAX_VALUE - 1, Integer.MAX_VALUE, 1);
        assertEquals(Integer.MAX_VALUE - 1, iterator.nextInt());
        assertEquals(Integer.MAX_VALUE, iterator.nextInt());
        assertFalse(iterator.hasNext());
        try {
            iterator.nextInt();
            throw new AssertionError("expected NoSuchElementException");
        } catch (NoSuchElementException expected) {
            // the iterator stays on its final element
        }
        // A start of 3 above an end of 1 with a positive step yields nothing.
        assertFalse(new LongProgressionIterator(3L, 1L, 1L).hasNext());
    }

    @Test
    public void floatRangeComparesByItsBounds() {
        ClosedComparableRange<Float> range = RangesKt.rangeTo(0.5f, 2f);
        assertEquals(0.5f, range.getStart(), 0f);
        assertEquals(2f, range.getEndInclusive(), 0f);
        // lessThanOrEqual compares the two floats passed to it, whatever the range's own bounds
        // are.
        assertTrue(range.lessThanOrEqual(1f, 1f));
        assertFalse(range.lessThanOrEqual(2f, 1f));
    }
}
