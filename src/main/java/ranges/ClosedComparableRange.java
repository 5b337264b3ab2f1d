/*
 * Adds an emptiness check and a bound-order test to a range's inclusive bounds.
 */
package ranges;

public interface ClosedComparableRange<T extends Comparable<? super T>> extends ClosedRangeBounds<T> {

    boolean isEmpty();

    boolean lessThanOrEqual(T lhs, T rhs);
}
