/*
 * Gson target: the repeated Bank children land in details, and the list stays null when the
 * element has none.
 */
package records;

import com.google.gson.annotations.SerializedName;

import details.AddressDetail;

import java.util.List;

/**
 * The rows of a BankDetails element, written as <Bank name="…" value="…"/>.
 */
public class BankDetailsList {

    @SerializedName("Bank")
    private List<AddressDetail> details;

    public List<AddressDetail> getDetails() {
        return details;
    }
}
