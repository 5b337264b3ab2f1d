/*
 * A closed interval between two float bounds, empty unless start is at most endInclusive, with
 * value equality under which all empty intervals are alike.
 */
package ranges;

/**
 * Implemented raw, so lessThanOrEqual takes plain Comparable and the getters box their bounds into
 * Float.
 */
public final class ClosedFloatRange implements ClosedComparableRange {
    public final float start;
    public final float endInclusive;

    public ClosedFloatRange(float start, float endInclusive) {
        this.start = start;
        this.endInclusive = endInclusive;
    }

    @Override
    public boolean lessThanOrEqual(Comparable lhs, Comparable rhs) {
        // Both arguments are cast to Number first, so anything that is not a Number throws
        // ClassCastException.
        return floatLessThanOrEqual(((Number) lhs).floatValue(), ((Number) rhs).floatValue());
    }

    @Override
    public Float getEndInclusive() {
        return endInclusive;
    }

    @Override
    public Float getStart() {
        return start;
    }

    public boolean floatLessThanOrEqual(float lhs, float rhs) {
        return lhs <= rhs;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ClosedFloatRange)) {
            return false;
        } else if (isEmpty() && ((ClosedFloatRange) object).isEmpty()) {
            return true;
        } else {
            if (start == ((ClosedFloatRange) object).start) {
                if (endInclusive == ((ClosedFloatRange) object).endInclusive) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        if (this.isEmpty()) {
            return -1;
        } else {
            return Float.hashCode(this.start) * 31 + Float.hashCode(this.endInclusive);
        }
    }

    @Override
    public boolean isEmpty() {
        // Written as a negation so that a NaN bound, which fails every comparison, makes the range
        // empty.
        return !(start <= endInclusive);
    }

    @Override
    public String toString() {
        return this.start + ".." + this.endInclusive;
    }
}
