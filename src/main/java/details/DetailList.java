/*
 * Base for the Detail-row wrappers. Subclasses only rename getDetails, so every variant parses the
 * same "Detail" array into AddressDetail rows.
 */
package details;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Detail rows of one element, read by Gson from the "Detail" key. The key must hold an array,
 * so the element needs at least two Detail children.
 */
public class DetailList {

    @SerializedName("Detail")
    private List<AddressDetail> details;

    public List<AddressDetail> getDetails() {
        return details;
    }
}
