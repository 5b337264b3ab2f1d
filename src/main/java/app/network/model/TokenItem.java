/*
 * Holds a denomination value, a count and optional serial numbers as strings, with alias getters
 * for value and count.
 */
package app.network.model;

import java.io.Serializable;
import java.util.List;

/**
 * One denomination line of a token amount: the denomination value, how many tokens of it, and
 * their serial numbers when the server listed them.
 */
public class TokenItem implements Serializable {

    public String value;
    public String count;
    public List<String> serialNumbers;

    /**
     * The empty constructor leaves all three fields null; the setters fill them afterwards.
     */
    public TokenItem() {
    }

    public TokenItem(String value, String count, List<String> serialNumbers) {
        this.value = value;
        this.count = count;
        // The serial list is kept by reference, not copied, and may be null; count is text and is
        // never compared with the list's size.
        this.serialNumbers = serialNumbers;
    }

    public String getValue() {
        return value;
    }

    /**
     * The denomination value, the same as getValue().
     */
    public String getDenomination() {
        return value;
    }

    public String getCount() {
        return count;
    }

    /**
     * The token count, the same as getCount().
     */
    public String getQuantity() {
        return count;
    }

    public List<String> getSerialNumbers() {
        return serialNumbers;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setSerialNumbers(List<String> serialNumbers) {
        this.serialNumbers = serialNumbers;
    }
}
