package records;

import com.google.gson.annotations.SerializedName;

import details.AddressDetail;

import java.util.List;

/**
 * The Detail rows of one Transaction element.
 */
public class TransactionEntry {

    @SerializedName("Detail")
    private List<AddressDetail> fields;

    public List<AddressDetail> getFields() {
        return fields;
    }
}
