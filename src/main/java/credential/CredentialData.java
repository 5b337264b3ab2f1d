/*
 * Gson maps the keys above onto these fields, and Serializable lets the whole object be placed in
 * an Intent or Bundle. Nothing here validates or decodes any value; payload keeps the text exactly
 * as received.
 */
package credential;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The data block of a credential. The CL returns it as JSON {code, ki, encryptedBase64String, …};
 * a server answer carries it as <Data code="…" ki="…">payload</Data>, whose text arrives under
 * "content". Requests send it back as <Data code ki>payload</Data>.
 */
public class CredentialData implements Serializable {

    @SerializedName("code")
    private String code;

    @SerializedName("ki")
    private String ki;

    /**
     * Filled from whichever of encryptedBase64String, content or payload appears; if more than one
     * appears, the one read last wins. Serialisation writes it only under encryptedBase64String.
     */
    @SerializedName(value = "encryptedBase64String", alternate = {"content", "payload"})
    private String payload;

    @SerializedName("dateStamp")
    private String dateStamp;

    @SerializedName("keyCode")
    private String keyCode;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getKi() {
        return ki;
    }

    public void setKi(String ki) {
        this.ki = ki;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getDateStamp() {
        return dateStamp;
    }

    public void setDateStamp(String dateStamp) {
        this.dateStamp = dateStamp;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(String keyCode) {
        this.keyCode = keyCode;
    }
}
