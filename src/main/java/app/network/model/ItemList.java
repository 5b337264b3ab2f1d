package app.network.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Response that carries a list of DisputeInfo entries along with the status
 * fields it inherits from BaseResponse.
 */
public class ItemList extends BaseResponse implements Serializable {
    public List<DisputeInfo> items;
    public ItemList() {
        // The list starts empty rather than null, so callers can add or iterate without a null
        // check.
        items = new ArrayList<>();
    }

    /**
     * Appends to the end of the list and keeps duplicates.
     */
    public void addItem(DisputeInfo item){
        items.add(item);
    }

    /**
     * Returns the list itself, so changes made by the caller also change this object.
     */
    public List<DisputeInfo> getItems() {
        return items;
    }

}
