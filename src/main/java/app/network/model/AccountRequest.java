/*
 * Holds the identifiers for an account lookup. setMobile, setPhone and setPhoneNumber all write
 * mobile, and setLinkedToVpa and setVpa both write linkedToVpa, so the last call of a group wins.
 */
package app.network.model;

/**
 * Parameters of a GetBankAccounts request. The mobile number goes as its own argument, so only
 * linkedToVpa and bankId reach the request; the screens set the VPA through setVpa and the number
 * under several names.
 */
public class AccountRequest {

    /**
     * The fields are public and have no defaults: a field that is never set stays null, and each
     * getter returns exactly what was last stored.
     */
    public String userId;
    public String mobile;
    public String linkedToVpa;
    public String bankId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPhone(String mobile) {
        this.mobile = mobile;
    }

    public void setPhoneNumber(String mobile) {
        this.mobile = mobile;
    }

    public String getLinkedToVpa() {
        return linkedToVpa;
    }

    public void setLinkedToVpa(String linkedToVpa) {
        this.linkedToVpa = linkedToVpa;
    }

    public void setVpa(String linkedToVpa) {
        this.linkedToVpa = linkedToVpa;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }
}
