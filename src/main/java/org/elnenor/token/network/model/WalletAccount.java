/*
 * Gson fills the six annotated fields from the server's account answer, and Serializable lets
 * whole lists of accounts travel through a fragment Bundle, as OnboardingFinalFragment does under
 * KEY_WALLET_ACCOUNTS. Only accountType, kycLevel and selected have setters; the other fields are
 * read-only once parsed. An attribute missing from the answer leaves its field null, which is why
 * OnboardingFinalFragment checks getKycLevel for null before showing or storing it.
 */
package org.elnenor.token.network.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One wallet account, read by Gson from the attributes of <Account …/> in ListAccount and RegMob
 * answers: id, accountNumber (the wallet address), accountType, kycLevel (NO/MIN/FULL), name and
 * status. selected is kept by the screens only.
 */
public class WalletAccount implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("accountNumber")
    private String accountNumber;

    @SerializedName("accountType")
    private String accountType;

    @SerializedName("kycLevel")
    private String kycLevel;

    @SerializedName("name")
    private String name;

    @SerializedName("status")
    private String status;

    /**
     * A plain non-transient field, so Java serialization writes it along with the parsed values
     * when the account goes through a Bundle.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getKycLevel() {
        return kycLevel;
    }

    public void setKycLevel(String kycLevel) {
        this.kycLevel = kycLevel;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
