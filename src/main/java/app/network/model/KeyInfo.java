package app.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Key entry filled by Gson. Only keyValue has a getter.
 */
public class KeyInfo {
    @SerializedName("code")
    private String code;
    @SerializedName("type")
    private String type;
    /**
     * The JSON key "ki" fills keyIdentifier.
     */
    @SerializedName("ki")
    private String keyIdentifier;
    @SerializedName("owner")
    private String owner;
    /**
     * Nested object, which is null when the payload leaves it out.
     */
    @SerializedName("keyValue")
    private ContentHolder keyValue;

    public ContentHolder getKeyValue() {
        return keyValue;
    }
}
