package details;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Detail rows of one Dispute element.
 */
public class DisputeList {

    @SerializedName("Detail")
    private List<AddressDetail> disputes;

    public List<AddressDetail> getDisputes() {
        return disputes;
    }
}
