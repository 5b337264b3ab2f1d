/*
 * Mutable result object that a caller fills through its setters and a screen reads through its
 * getters. It covers the outcome flag, the error code and message, the payee's address, name,
 * number, wallet address and type, and the two Head ids. Every field has both a matching getter
 * and setter and is also public, so values can be read or written either way. Nothing is checked
 * or derived on the way in or out.
 */
package app.network.model;

import java.io.Serializable;

/**
 * Answer to a payee address check (ValAdd): the outcome, the payee's details and the Head ids.
 */
public class PaymentDetails implements Serializable {
    public String msgId;
    public String orgId;
    /**
     * errorCode and code are two separate fields, and setCode never touches errorCode. On a fresh
     * object getCode returns null while getErrorCode returns an empty string.
     */
    public String errorCode;
    public String code;
    public String vpa;
    public String payeeNumber;
    public String name;
    /**
     * walletAddress and type are free text, stored exactly as passed in.
     */
    public String walletAddress;
    public String type;
    public boolean success;
    public String message;


    /**
     * Only errorCode and message start empty and success starts false. Every other field stays
     * null until it is set.
     */
    public PaymentDetails(){
        success = false;
        errorCode = "";
        message = "";
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Reflects only the flag set through setSuccess.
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

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayeeNumber(String payeeNumber) {
        this.payeeNumber = payeeNumber;
    }

    public void setWalletAddress(String walletAddress) {
        this.walletAddress = walletAddress;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getName() {
        return name;
    }

    public String getVpa() {
        return vpa;
    }

    public String getWalletAddress() {
        return walletAddress;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getPayeeNumber() {
        return payeeNumber;
    }

    public String getMessage() {
        return message;
    }
}
