package details;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Detail rows of an SMSDetails element.
 */
public class SmsDetailsList {

    @SerializedName("Detail")
    private List<AddressDetail> smsDetails;

    public List<AddressDetail> getSmsDetails() {
        return smsDetails;
    }
}
