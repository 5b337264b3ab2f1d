package app.network.model;

/**
 * Base for response objects. A fresh instance reads as a failure until setSuccess(true) is called.
 */
public class BaseResponse {
    public boolean success;
    public String message;
    public String detail;
    public String reference;
    public String status;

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
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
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
