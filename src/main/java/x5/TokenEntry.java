/*
 * Both fields are public and start null. The flow writes them directly and Gson reads them by
 * name.
 */
package x5;

/**
 * One denomination line of the deregister token payload: key is the denomination and value the
 * number of tokens of it, both as text.
 */
public class TokenEntry {
    public String key;
    public String value;
}
