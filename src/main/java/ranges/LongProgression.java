/*
 * An immutable arithmetic sequence of longs from first to a computed last element, with a nonzero
 * step, walked by LongProgressionIterator.
 */
package ranges;

import kotlin.collections.LongIterator;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.internal.ProgressionUtilKt;

public class LongProgression implements Iterable<Long> {
    public static final Companion COMPANION = new Companion(null);
    public final long first;
    public final long last;
    public final long step;

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public LongProgression(long start, long endInclusive, long step) {
        if (step == 0L) {
            throw new IllegalArgumentException("Step must be non-zero.");
        } else if (step == Long.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Long.MIN_VALUE to avoid overflow on negation.");
        } else {
            this.first = start;
            // The library helper returns the last value reachable from start in whole steps
            // without passing endInclusive; 0 to 10 by 3 gives 9, which the iterator's equality
            // stop relies on.
            this.last = ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
            this.step = step;
        }
    }

    public final long getFirst() {
        return this.first;
    }

    public final long getLast() {
        return this.last;
    }

    @Override
    public LongIterator iterator() {
        // Each call builds a fresh iterator, so separate loops over one progression do not share a
        // position.
        return new LongProgressionIterator(this.first, this.last, this.step);
    }
}
