/*
 * Public string fields, laid out the same as ChangeTokenItem, so both serialise as JSON text
 * values.
 */
package payload;

/**
 * One picked denomination in the CL pay payload: how many tokens of which face value.
 */
public class SelectedTokenItem {
    public String count;
    public String denomination;

    public SelectedTokenItem() {
    }
}
