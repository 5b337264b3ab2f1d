/*
 * Exposes the inherited Detail rows under the name getFields; it returns the same list that
 * getDetails returns.
 */
package banks;

import details.AddressDetail;
import details.DetailList;

import java.util.List;

/**
 * The Detail rows of one Bank element.
 */
public class BankEntry extends DetailList {

    public List<AddressDetail> getFields() {
        return getDetails();
    }
}
