/*
 * Immutable key/value pair with a copy constructor. The copy is a separate entry that shares the
 * two strings.
 */
package p5;

/**
 * One person of the dashboard "people" grid, stored as JSON in PF_PEOPLE_DETAILS: key is the
 * person's VPA and value the display name. An entry with both empty is the grid's more/less tile.
 */
public class PersonEntry {
    private String key;
    private String value;

    public PersonEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public PersonEntry(PersonEntry other) {
        // other must not be null.
        this(other.key, other.value);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
