/*
 * Read-only key record that Gson fills by reflection, matching each private field to the JSON name
 * in its SerializedName annotation. There are no setters, so values come only from
 * deserialization. The key text sits one level down, in the ContentHolder held by keyValue.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Key entry filled by Gson from <key code type ki owner><keyValue …>text</keyValue></key>.
 */
public class KeyInfo {
    @SerializedName("code")
    private String code;
    @SerializedName("type")
    private String type;
    @SerializedName("ki")
    private String keyIdentifier;
    @SerializedName("owner")
    private String owner;
    @SerializedName("keyValue")
    private ContentHolder keyValue;

    public ContentHolder getKeyValue() {
        return keyValue;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getKeyIdentifier() {
        return keyIdentifier;
    }

    public String getOwner() {
        return owner;
    }
}
