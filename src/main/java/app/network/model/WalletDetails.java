/*
 * Mutable description of a wallet and its owner, balance, currency, bank account, branch, country
 * and KYC status. The constructor sets all sixteen text fields to an empty string. balance is kept
 * as text, so no arithmetic or rounding happens here.
 */
package app.network.model;

public class WalletDetails {
    public String walletId;
    public String walletType;
    public String walletName;
    public String walletVpa;
    public String walletStatus;
    /**
     * balance and bankName have getters but no setters, so they are written through the public
     * fields.
     */
    public String balance;
    public String currency;
    /**
     * ownerName has neither a getter nor a setter and is reached only through its public field.
     */
    public String ownerName;
    public String ownerId;
    public String accountNumber;
    public String ifsc;
    public String bankName;
    public String bankCode;
    public String branch;
    public String country;
    /**
     * kycStatus has a setter but no getter and is read through its public field.
     */
    public String kycStatus;

    /**
     * With these empty defaults, a fresh object's getters return an empty string rather than null,
     * so string calls on the results do not throw.
     */
    public WalletDetails(){
        walletId = "";
        walletType = "";
        walletName = "";
        walletVpa = "";
        walletStatus = "";
        balance = "";
        currency = "";
        ownerName = "";
        ownerId = "";
        accountNumber = "";
        ifsc = "";
        bankName = "";
        bankCode = "";
        branch = "";
        country = "";
        kycStatus = "";
    }

    /**
     * Like every setter here, this one stores its value unchanged, with no check of format or
     * length.
     */
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getWalletId() {
        return walletId;
    }

    public String getBranch() {
        return branch;
    }

    public String getCurrency() {
        return currency;
    }

    public String getWalletType() {
        return walletType;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String getIfsc() {
        return ifsc;
    }

    public String getWalletName() {
        return walletName;
    }

    public String getWalletVpa() {
        return walletVpa;
    }

    public String getCountry() {
        return country;
    }

    public String getWalletStatus() {
        return walletStatus;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getBalance() {
        return balance;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setWalletType(String walletType) {
        this.walletType = walletType;
    }


    public void setKycStatus(String kycStatus) {
        this.kycStatus = kycStatus;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public void setWalletName(String walletName) {
        this.walletName = walletName;
    }

    public void setWalletVpa(String walletVpa) {
        this.walletVpa = walletVpa;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setWalletStatus(String walletStatus) {
        this.walletStatus = walletStatus;
    }
}
