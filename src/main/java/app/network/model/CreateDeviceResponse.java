/*
 * Stores every field of a device-creation answer as a string and exposes several of them under the
 * names callers read. The SMS parts come out through getKey, getValue and getMobileNumber, and the
 * binding token through getDeviceBindingToken. Fields are public and stay null until set.
 */
package app.network.model;

/**
 * Outcome of CreateDevice: the device details and the SMS the app must send to bind the SIM.
 * token is the device binding token, keyword and content are the SMS key and text, and the
 * service provider number is where the SMS goes.
 */
public class CreateDeviceResponse extends BaseResponse {

    /**
     * expiresIn and verified are kept as text; no numeric or boolean conversion happens here, so
     * callers must parse them.
     */
    public String id;
    public String token;
    public String expiresIn;
    public String verified;
    public String keyword;
    public String serviceProviderNum;
    public String content;
    public String priority;
    public String channel;
    public String to;

    public void setId(String id) {
        this.id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setVerified(String verified) {
        this.verified = verified;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setServiceProviderNum(String serviceProviderNum) {
        this.serviceProviderNum = serviceProviderNum;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getId() {
        return id;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getVerified() {
        return verified;
    }

    /**
     * The SMS keyword.
     */
    public String getKey() {
        return keyword;
    }

    /**
     * The SMS text.
     */
    public String getValue() {
        return content;
    }

    /**
     * There is no getToken; this is the only getter for token.
     */
    public String getDeviceBindingToken() {
        return token;
    }

    /**
     * The number the binding SMS goes to: the service provider number, or the "to" detail when
     * that is missing.
     */
    public String getMobileNumber() {
        // The choice rests on a null test alone, so an empty serviceProviderNum is still returned.
        // With serviceProviderNum null and to "X", the result is "X"; if both are null, null comes
        // back.
        return serviceProviderNum != null ? serviceProviderNum : to;
    }
}
