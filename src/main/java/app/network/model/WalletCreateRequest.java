/*
 * Holds the fields of a wallet registration as plain strings. setPhone and setPhoneNumber both
 * write mobile, and setWalletHandle and setVpa both write addr, so the last call of each pair
 * wins.
 */
package app.network.model;

/**
 * Parameters of a UserReg request: name, mobile, wallet type and the requested address
 * ("address@handle"). The screens set the mobile and the address under two names each. The email
 * is kept but not sent.
 */
public class WalletCreateRequest {

    public String name;
    public String mobile;
    public String walletType;
    public String addr;
    public String email;

    public String getName() {
        return name;
    }

    /**
     * name and walletType have only one setter each and stay null until set.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setPhone(String mobile) {
        this.mobile = mobile;
    }

    public void setPhoneNumber(String mobile) {
        this.mobile = mobile;
    }

    public String getWalletType() {
        return walletType;
    }

    public void setWalletType(String walletType) {
        this.walletType = walletType;
    }

    public String getAddr() {
        return addr;
    }

    /**
     * No setter splits or checks the address, so a value without the handle part is stored as
     * given.
     */
    public void setWalletHandle(String addr) {
        this.addr = addr;
    }

    public void setVpa(String addr) {
        this.addr = addr;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
