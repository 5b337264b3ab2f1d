/*
 * Plain public string fields, so Gson writes count and denomination as JSON text values.
 */
package payload;

/**
 * One change denomination in the CL pay payload: how many tokens of which face value come back.
 */
public class ChangeTokenItem {
    public String count;
    public String denomination;

    public ChangeTokenItem() {
    }
}
