/*
 * Same Detail parsing as DetailList; getSmsDetails only renames getDetails.
 */
package details;

import java.util.List;

/**
 * The Detail rows of an SMSDetails element.
 */
public class SmsDetailsList extends DetailList {

    public List<AddressDetail> getSmsDetails() {
        return getDetails();
    }
}
