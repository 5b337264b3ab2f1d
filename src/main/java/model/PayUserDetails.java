/*
 * Plain mutable holder with no validation. Each setter stores the value exactly as given, and the
 * request builder reads the getters when it writes the Payer or Payee Details. Nothing here checks
 * that the required fields were set before the request is built.
 */
package model;

/**
 * One party of a collect request, written as the Details of <Payer> or <Payee>: userId, name,
 * remarks, walletAddress, tranferAmount and vpa. All but the wallet address must be set, since
 * the builder writes them unguarded. The receive screen sets the transfer amount and, as the
 * remarks, the amount as typed.
 */
public class PayUserDetails {

    private String userId;
    private String name;
    private String remarks;
    private String walletAddress;
    /**
     * A string as entered, not parsed or formatted here.
     */
    private String transferAmount;
    private String vpa;

    /**
     * Reads return whatever the last setter stored, including null for a field never set.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getWalletAddress() {
        return walletAddress;
    }

    public void setWalletAddress(String walletAddress) {
        this.walletAddress = walletAddress;
    }

    public String getTransferAmount() {
        return transferAmount;
    }

    public void setTransferAmount(String transferAmount) {
        this.transferAmount = transferAmount;
    }

    public String getVpa() {
        return vpa;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }
}
