/*
 * Public fields let Gson write count and amount under exactly these names; both start null.
 */
package credential;

/**
 * One denomination line of the unload credential payload: how many tokens of which face value,
 * both as text.
 */
public class TokenItem {
    public String count;
    public String amount;

    public TokenItem() {
    }
}
