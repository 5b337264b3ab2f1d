/*
 * Key and value text pair; key has no getter and is read through its public field.
 */
package app.network.model;

public class TextPair {
    public String key;
    public String value;

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
