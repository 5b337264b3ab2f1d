/*
 * Verified identity record with an id, type, address and name, filled by Gson or through its
 * setters.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

public class VerifiedParty {
    @SerializedName("id")
    public String id;
    @SerializedName("type")
    public String type;
    /**
     * The JSON key VerifiedAddress starts with a capital letter while verifiedName does not, and
     * Gson matches keys with case, so each must arrive spelled exactly so. setAddress and
     * setVerified both write this field, and whichever runs last wins.
     */
    @SerializedName("VerifiedAddress")
    public String address;
    @SerializedName("verifiedName")
    public String name;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The verified flag ("TRUE"), which the other screens set through setAddress.
     */
    public void setVerified(String verified) {
        this.address = verified;
    }
}
