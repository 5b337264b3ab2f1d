/*
 * Holds one account address as a type string plus an ordered list of name/value details, and looks
 * a detail up by name. The four type setters all write addrType and the two add methods append to
 * the same list, so the last type set wins and details keep the order they were added in.
 */
package app.network.model;

import details.AddressDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An account address, written as <Ac addrType="…"><Detail name value/>…</Ac>. The screens set the
 * address type under several setter names and add details under two; each pair is one operation.
 */
public class AccountAddress implements Serializable {

    public String addrType;
    public List<AddressDetail> details;

    public AccountAddress() {
        // The list starts empty, so addDetail and getDetailValue work on a new instance without a
        // null check; the field is public, though, and a caller can still replace it.
        details = new ArrayList<>();
    }

    public String getAddrType() {
        return addrType;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setType(String addrType) {
        this.addrType = addrType;
    }

    public void setAccountType(String addrType) {
        this.addrType = addrType;
    }

    public void setAddressType(String addrType) {
        this.addrType = addrType;
    }

    public List<AddressDetail> getDetails() {
        return details;
    }

    public void addDetail(AddressDetail detail) {
        details.add(detail);
    }

    public void addAddressDetail(AddressDetail detail) {
        details.add(detail);
    }

    /**
     * The value of the first detail with this name (case ignored), or null.
     */
    public String getDetailValue(String name) {
        for (AddressDetail detail : details) {
            // The null check skips unnamed details, and a null name argument matches nothing
            // because equalsIgnoreCase returns false for null. With details A=1 and a=2, asking
            // for "A" returns 1.
            if (detail.getName() != null && detail.getName().equalsIgnoreCase(name)) {
                return detail.getValue();
            }
        }
        return null;
    }
}
