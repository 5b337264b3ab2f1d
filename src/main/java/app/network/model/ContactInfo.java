package app.network.model;

import java.io.Serializable;

/**
 * Contact details. All fields stay null until they are set.
 */
public class ContactInfo implements Serializable {
    public String name;
    /**
     * Getters and setters pass values through unchanged, with no checks.
     */
    public String vpa;
    public String address;

    public String getName() {
        return name;
    }

    public String getVpa() {
        return vpa;
    }

    public String getAddress() {
        return address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    // The GetTxn parser and the status screens use the bank names below for the same three fields:
    // the bank name is vpa, the masked account number is name and the holder is address.
    public void setBankName(String bankName) {
        this.vpa = bankName;
    }

    public String getBankName() {
        return vpa;
    }

    public void setAccountNumberMasked(String accountNumber) {
        this.name = accountNumber;
    }

    public String getAccountNumber() {
        return name;
    }

    public void setUserName(String holderName) {
        this.address = holderName;
    }

    public String getAccountHolderName() {
        return address;
    }
}
