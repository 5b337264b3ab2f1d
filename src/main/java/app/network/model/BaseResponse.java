package app.network.model;

import java.io.Serializable;

/**
 * Base for response objects. A fresh instance reads as a failure until setSuccess(true) is called.
 */
public class BaseResponse implements Serializable {
    public boolean success;
    public String message;
    public String detail;
    public String reference;
    public String status;
    /**
     * The server's errCode, or a code of errors.ErrorCodes when the call or the parse failed.
     */
    public String errorCode;
    /**
     * Head orgId and msgId echoed by the server.
     */
    public String orgId;
    public String msgId;

    /**
     * The strings start empty rather than null, so subclasses and callers can read them without
     * null checks.
     */
    public BaseResponse(){
        success = false;
        message = "";
        detail = "";
        reference = "";
        status = "";
        errorCode = "";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The server's msg, the same value as getMessage().
     */
    public String getErrorMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The error code under the name some screens use.
     */
    public String getCode() {
        return errorCode;
    }

    public String getStatus() {
        return status;
    }

    public String getDetail() {
        return detail;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
