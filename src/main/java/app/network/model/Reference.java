/*
 * Transaction reference that Gson fills by reflection from the JSON key named in each
 * SerializedName annotation, with getters only and no setters. Every field carries Expose, so it
 * is still included when Gson is built to skip fields without that annotation.
 */
package app.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Reference implements Serializable {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("refUrl")
    @Expose
    private String refUrl;
    /**
     * refId is a boxed Integer, so a missing key leaves it null rather than zero. Unboxing that
     * null into an int throws NullPointerException.
     */
    @SerializedName("refId")
    @Expose
    private java.lang.Integer refId;
    @SerializedName("note")
    @Expose
    private String note;
    @SerializedName("ts")
    @Expose
    private String timestamp;
    @SerializedName("type")
    @Expose
    private String type;

    public String getId() {
        return id;
    }

    /**
     * The transaction id (Txn id), also read as getTitle() and getTxnId().
     */
    public String getTitle() {
        return id;
    }

    public String getTxnId() {
        return id;
    }

    public String getRefUrl() {
        return refUrl;
    }

    public java.lang.Integer getRefId() {
        return refId;
    }

    public String getNote() {
        return note;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }
}
