/*
 * Walks longs from first by step, stops on the value equal to last, and throws once exhausted.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.LongIterator;

public final class LongProgressionIterator extends LongIterator {
    public final long step;
    public final long finalElement;
    public boolean isActive;
    public long nextValue;

    public LongProgressionIterator(long first, long last, long step) {
        this.step = step;
        this.finalElement = last;
        boolean outOfRange;
        if (step > 0L) {
            // A negative step walks downward, so the sequence is empty only when first is below
            // last; 10 down to 4 by -2 yields 10, 8, 6, 4.
            outOfRange = first > last;
        } else {
            outOfRange = first < last;
        }

        this.isActive = !outOfRange;
        this.nextValue = this.isActive ? first : this.finalElement;
    }

    @Override
    public boolean hasNext() {
        return this.isActive;
    }

    @Override
    public long nextLong() {
        long value = this.nextValue;
        if (value == this.finalElement) {
            if (!this.isActive) {
                throw new NoSuchElementException();
            }

            // Clearing isActive on the final value makes hasNext false and the next call throw,
            // because nextValue stays on finalElement.
            this.isActive = false;
        } else {
            this.nextValue = this.step + value;
        }

        return value;
    }
}
