/*
 * getFields returns whatever the inherited DetailList.getDetails returns, unchanged.
 */
package records;

import details.AddressDetail;
import details.DetailList;

import java.util.List;

/**
 * The Detail rows of one Transaction element.
 */
public class TransactionEntry extends DetailList {

    public List<AddressDetail> getFields() {
        return getDetails();
    }
}
