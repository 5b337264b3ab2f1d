/*
 * Maps a credential's type, subType, mode and data block for Gson, which reads the JSON keys named
 * in the annotations. The same fields are also exposed through extra getters for different
 * screens, and each of these returns the stored reference.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

import credential.CredentialData;

import java.io.Serializable;

/**
 * One credential: <Cred type subType mode><Data code ki>payload</Data></Cred> in requests and
 * answers, or a credential block from the CL.
 */
public class CredItem implements Serializable {

    @SerializedName("type")
    private String type;

    @SerializedName("subType")
    private String subType;

    @SerializedName("mode")
    private String mode;

    /**
     * Gson accepts either "Data" or "data" as the key for this field when reading, and writes it
     * as "Data".
     */
    @SerializedName(value = "Data", alternate = {"data"})
    private CredentialData data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    /**
     * The credential type under the name the PIN screens use.
     */
    public String getCredentialType() {
        return type;
    }

    public String getCredentialSubType() {
        return subType;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public CredentialData getData() {
        return data;
    }

    public void setData(CredentialData data) {
        this.data = data;
    }

    /**
     * The data block under the name the deregister screen uses.
     */
    public CredentialData getCredData() {
        return data;
    }

    /**
     * The data block under the name the unload screen uses.
     */
    public CredentialData getAccountAddress() {
        // Despite its name, this returns the credential data block, not an AccountAddress.
        return data;
    }
}
