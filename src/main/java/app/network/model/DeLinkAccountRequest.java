/*
 * Bundles the three identifiers a delink request needs, as public strings with paired accessors
 * and no validation or defaults.
 */
package app.network.model;

import java.io.Serializable;

/**
 * User id, account link id and wallet address of a delink request, all null until they are set.
 */
public class DeLinkAccountRequest implements Serializable {
    public String userId;
    public String walletAddress;
    public String accountLinkId;

    public String getAccountLinkId() {
        return accountLinkId;
    }

    public String getUserId() {
        return userId;
    }

    public String getWalletAddress() {
        return walletAddress;
    }

    /**
     * The setters store values as given, so a null or empty id passes through to whatever builds
     * the request.
     */
    public void setAccountLinkId(String accountLinkId) {
        this.accountLinkId = accountLinkId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWalletAddress(String walletAddress) {
        this.walletAddress = walletAddress;
    }
}
