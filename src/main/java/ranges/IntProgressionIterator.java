/*
 * Steps an int from first toward last by step, stopping when the current value equals last.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    public final int step;
    public final int finalElement;
    public boolean isActive;
    public int nextValue;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        if (this.step > 0) {
            this.isActive = first <= last;
        } else {
            this.isActive = first >= last;
        }

        // An empty iterator parks nextValue on finalElement, so a later nextInt reaches the
        // equality branch and throws.
        this.nextValue = this.isActive ? first : this.finalElement;
    }

    @Override
    public boolean hasNext() {
        return this.isActive;
    }

    @Override
    public int nextInt() {
        int value = this.nextValue;
        // Equality is checked before adding step, so the final value is returned without computing
        // one past it; 1 to 7 by 3 yields 1, 4, 7.
        if (value == this.finalElement) {
            if (!this.isActive) {
                throw new NoSuchElementException();
            }

            this.isActive = false;
        } else {
            this.nextValue = this.step + value;
        }

        return value;
    }
}
