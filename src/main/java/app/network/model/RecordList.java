package app.network.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of TokenItem records, which starts empty rather than null.
 */
public class RecordList implements Serializable {
    public ArrayList<TokenItem> records;

    public RecordList() {
        records = new ArrayList<TokenItem>();
    }

    /**
     * This method is used to get the underline tokens.
     *
     * @return A {List<TokenItem>}.
     */
    public List<TokenItem> getRecords() {
        // The returned list is the field itself, not a copy.
        return records;
    }
}
