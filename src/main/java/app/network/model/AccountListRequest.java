/*
 * Carries four user identifiers as plain strings with a getter and a setter each; nothing is
 * checked, so every field stays null until it is set.
 */
package app.network.model;

/**
 * The user's identifiers for an account list. BankAccountListFragment fills it but sends an
 * AccountRequest instead.
 */
public class AccountListRequest {

    /**
     * All four fields are public, so callers may bypass the setters, and the accessors add no
     * logic.
     */
    public String phoneNumber;
    public String userId;
    public String vpa;
    public String walletAddress;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVpa() {
        return vpa;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public String getWalletAddress() {
        return walletAddress;
    }

    public void setWalletAddress(String walletAddress) {
        this.walletAddress = walletAddress;
    }
}
