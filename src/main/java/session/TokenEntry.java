/*
 * Mutable pair. The no-argument constructor leaves the denomination at 0.0 and the count at 0.
 * Nothing here checks that the count is positive or the denomination known.
 */
package session;

/**
 * One picked denomination on the load/unload token screens: the token value and how many of it.
 */
public class TokenEntry {

    /**
     * Kept as a double, so a value such as 0.5 keeps its fraction.
     */
    private double denomination;
    private int count;

    public TokenEntry() {
    }

    public TokenEntry(double denomination, int count) {
        this.denomination = denomination;
        this.count = count;
    }

    public double getDenomination() {
        return denomination;
    }

    public void setDenomination(double denomination) {
        this.denomination = denomination;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
