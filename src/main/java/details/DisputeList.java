/*
 * Inherits the Detail parsing; getDisputes is only an alias for getDetails.
 */
package details;

import java.util.List;

/**
 * The Detail rows of one Dispute element.
 */
public class DisputeList extends DetailList {

    public List<AddressDetail> getDisputes() {
        return getDetails();
    }
}
