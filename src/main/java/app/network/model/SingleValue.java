/*
 * Mutable holder for one text value, which is null until setValue runs.
 */
package app.network.model;

public class SingleValue {
    public String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
