/*
 * Read access to the two inclusive bounds of a range over a comparable type.
 */
package ranges;

public interface ClosedRangeBounds<T extends Comparable<? super T>> {

    T getEndInclusive();

    T getStart();
}
