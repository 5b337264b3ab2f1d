package app.network.model;

import java.io.Serializable;

/**
 * Answer to a pay request (RespPay): the outcome, the Txn element as a Reference and the Head ids.
 */
public class ReferenceHolder implements Serializable {
    /**
     * Null until setReference is called, so callers of getReference must handle null.
     */
    public Reference reference;
    public boolean success;
    public String errorCode;
    public String message;
    public String orgId;
    public String msgId;

    /**
     * errorCode and message start empty. orgId and msgId stay null until they are set.
     */
    public ReferenceHolder() {
        success = false;
        errorCode = "";
        message = "";
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Reference getReference() {
        return reference;
    }

    /**
     * Defaults to false.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * msgId and orgId have setters but no getters and are read through the public fields.
     */
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }
}
