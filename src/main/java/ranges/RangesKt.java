/*
 * Factory that makes a float range from two bounds; reversed bounds give an empty range.
 */
package ranges;

public class RangesKt {
    public static final ClosedComparableRange<Float> rangeTo(float start, float endInclusive) {
        return new ClosedFloatRange(start, endInclusive);
    }
}
