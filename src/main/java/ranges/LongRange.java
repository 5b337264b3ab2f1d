/*
 * An inclusive long range with step 1, adding bound getters, containment, emptiness, and value
 * equality under which all empty ranges are equal.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LongRange extends LongProgression implements ClosedRangeBounds<Long> {
    public static final Companion COMPANION = new Companion(null);
    /**
     * 1..0 is the shared empty range; any range whose first is above its last equals it.
     */
    public static final LongRange EMPTY = new LongRange(1L, 0L);

    public LongRange(long start, long endInclusive) {
        super(start, endInclusive, 1L);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public Long getStart() {
        return this.getFirst();
    }

    @Override
    public Long getEndInclusive() {
        return this.getLast();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LongRange)) {
            return false;
        } else {
            // Bounds are compared only when at least one side is non-empty.
            if (!this.isEmpty() || !((LongRange) other).isEmpty()) {
                long thisFirst = this.getFirst();
                long otherFirst = ((LongRange) other).getFirst();
                if (thisFirst != otherFirst) {
                    return false;
                }

                if (this.getLast() == ((LongRange) other).getLast()) {
                    return true;
                }

                return false;
            } else {
                return true;
            }
        }
    }

    public boolean contains(long value) {
        // Inclusive at both ends, so 3..3 contains exactly 3.
        return this.getFirst() <= value && value <= this.getLast();
    }

    @Override
    public int hashCode() {
        final int result;
        if (this.isEmpty()) {
            result = -1;
        } else {
            long firstValue = this.getFirst();
            // Folds the high 32 bits into the low ones with an unsigned shift, as Long.hashCode
            // does, before mixing.
            long firstHash = firstValue ^ firstValue >>> 32;
            long lastValue = this.getLast();
            long lastHash = lastValue ^ lastValue >>> 32;
            long combined = 31 * firstHash + lastHash;
            // The 31-based mix is done in long and then narrowed to int, keeping the low 32 bits;
            // 1..2 gives 31*1+2 = 33.
            result = (int) combined;
        }

        return result;
    }

    public boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    @Override
    public String toString() {
        return this.getFirst() + ".." + this.getLast();
    }
}
