package banks;

import com.google.gson.annotations.SerializedName;

import details.AddressDetail;

import java.util.List;

/**
 * The Detail rows of one Bank element.
 */
public class BankEntry {

    @SerializedName("Detail")
    private List<AddressDetail> fields;

    public List<AddressDetail> getFields() {
        return fields;
    }
}
