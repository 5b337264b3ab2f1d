/*
 * Configuration of a tsp entry that Gson or a caller fills: name, VPA, wallet address, type,
 * status, two token limits and an enabled flag. The constructor sets every text field to an empty
 * string and enabled to false. Gson runs a no-argument constructor when one exists, so keys
 * missing from the JSON keep those defaults.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TspConfig implements Serializable {
    @SerializedName("tspName")
    private String tspName;
    /**
     * tspStatus, tspType and enabled have no SerializedName, so Gson matches them by their own
     * field names.
     */
    public String tspStatus;
    @SerializedName("tspVpa")
    private String tspVpa;
    @SerializedName("tspWalletAddress")
    private String tspWalletAddress;
    public String tspType;
    /**
     * The JSON key maxNumberOfTokenInTxn fills maxTokenTxn, and maxNumberOfTokenInSDK fills
     * maxTokenSdk. Both limits are kept as text, so an absent limit reads as an empty string
     * rather than zero.
     */
    @SerializedName("maxNumberOfTokenInTxn")
    private String maxTokenTxn;
    @SerializedName("maxNumberOfTokenInSDK")
    private String maxTokenSdk;
    public boolean enabled;

    public TspConfig() {
        tspType = "";
        tspName = "";
        tspVpa = "";
        tspWalletAddress = "";
        maxTokenSdk = "";
        tspStatus = "";
        maxTokenTxn = "";
        enabled = false;
    }

    public String getMaxTokenSdk() {
        return maxTokenSdk;
    }

    public String getMaxTokenTxn() {
        return maxTokenTxn;
    }

    public String getTspName() {
        return tspName;
    }

    public String getTspVpa() {
        return tspVpa;
    }

    public String getTspWalletAddress() {
        return tspWalletAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTspType(String tspType) {
        this.tspType = tspType;
    }

    public void setMaxTokenSdk(String maxTokenSdk) {
        this.maxTokenSdk = maxTokenSdk;
    }

    public void setMaxTokenTxn(String maxTokenTxn) {
        this.maxTokenTxn = maxTokenTxn;
    }

    public void setTspStatus(String tspStatus) {
        this.tspStatus = tspStatus;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTspName(String tspName) {
        this.tspName = tspName;
    }

    public void setTspVpa(String tspVpa) {
        this.tspVpa = tspVpa;
    }

    public void setTspWalletAddress(String tspWalletAddress) {
        this.tspWalletAddress = tspWalletAddress;
    }
}
