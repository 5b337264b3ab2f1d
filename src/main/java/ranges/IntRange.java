/*
 * An inclusive int range built as a progression with step 1, adding bound getters, containment,
 * and equality under which every empty range equals every other.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression implements ClosedRangeBounds<Integer> {
    public static final Companion COMPANION = new Companion(null);
    /**
     * 1..0 has first above last, so isEmpty is true and hashCode is -1.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final IntRange getEmpty() {
        return EMPTY;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final IntRange getEmpty() {
            return IntRange.getEmpty();
        }
    }

    @Override
    public Integer getStart() {
        return this.getFirst();
    }

    @Override
    public Integer getEndInclusive() {
        return this.getLast();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IntRange)) {
            return false;
        } else {
            // Both empty means equal regardless of bounds; otherwise first and last must both
            // match.
            if (!this.isEmpty() || !((IntRange) other).isEmpty()) {
                if (this.getFirst() == ((IntRange) other).getFirst()) {
                    if (this.getLast() == ((IntRange) other).getLast()) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }

    public boolean contains(int value) {
        // Both ends are inclusive, so 2..5 contains 2 and 5; an empty range contains nothing,
        // since no value lies between a first and a smaller last.
        return this.getFirst() <= value && value <= this.getLast();
    }

    @Override
    public int hashCode() {
        int result;
        if (this.isEmpty()) {
            result = -1;
        } else {
            int firstValue = this.getFirst();
            // int arithmetic wraps on overflow, which still gives a usable hash; 2..5 gives 2*31+5
            // = 67.
            result = firstValue * 31 + this.getLast();
        }

        return result;
    }

    @Override
    public boolean isEmpty() {
        return this.getFirst() > this.getLast();
    }

    @Override
    public String toString() {
        return this.getFirst() + ".." + this.getLast();
    }
}
