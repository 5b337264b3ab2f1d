/*
 * Mutable record of one transaction in a list. It holds the ids, status, type, remark, both
 * parties' names, wallet addresses and VPAs, time, tokens, amount, payment mode, reference id and
 * a payer id. setTxnAmount is the only setter that changes its input: it stores the result of
 * AppUtils formatAmountString instead of the raw text. Every other setter stores its value
 * unchanged.
 */
package app.network.model;

import org.elnenor.token.utils.AppUtils;

import java.io.Serializable;

public class TransactionRecord implements Serializable {
    /**
     * The amount is kept as text, and setTxnAmount formats it before storing it.
     */
    public String payeeVpa;
    public String paymentMode;
    public String upiRefId;
    public String payerVpa;
    public String txnType;
    public String fromName;
    public String toWalletAddress;
    public String txnId;
    public String txnRemark;
    public String payerId;
    public String fromWalletAddress;
    public String toName;
    public String txnTime;
    public String txnAmount;
    public String txnStatus;
    /**
     * tokens is filled by parseGetAllTxn only, and payerId by no parser.
     */
    public String tokens;

    /**
     * Each of the sixteen text fields is given an empty string here. Getters on a fresh record
     * therefore return "" rather than null, and string calls on them do not throw until a setter
     * stores null.
     */
    public TransactionRecord(){
        payerId = "";
        txnId = "";
        // txnAmount also defaults to an empty string, so a numeric parse of an unset record throws
        // NumberFormatException.
        txnAmount = "";
        txnStatus = "";
        txnType = "";
        txnRemark = "";
        fromWalletAddress = "";
        fromName = "";
        toWalletAddress = "";
        toName = "";
        txnTime = "";
        tokens = "";
        payerVpa = "";
        payeeVpa = "";
        paymentMode = "";
        upiRefId = "";
    }

    public void setTxnType(String txnType) {
        this.txnType = txnType;
    }

    public void setUpiRefId(String upiRefId) {
        this.upiRefId = upiRefId;
    }

    public String getFromName() {
        return fromName;
    }

    public String getPayerVpa() {
        return payerVpa;
    }

    public String getFromWalletAddress() {
        return fromWalletAddress;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getToName() {
        return toName;
    }

    public String getPayeeVpa() {
        return payeeVpa;
    }

    public String getToWalletAddress() {
        return toWalletAddress;
    }

    public String getTxnAmount() {
        return txnAmount;
    }

    public String getTxnId() {
        return txnId;
    }

    public String getTxnStatus() {
        return txnStatus;
    }

    public String getTxnTime() {
        return txnTime;
    }

    public String getTxnType() {
        return txnType;
    }

    public String getUpiRefId() {
        return upiRefId;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setPayerVpa(String payerVpa) {
        this.payerVpa = payerVpa;
    }

    public void setFromWalletAddress(String fromWalletAddress) {
        this.fromWalletAddress = fromWalletAddress;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public void setPayeeVpa(String payeeVpa) {
        this.payeeVpa = payeeVpa;
    }

    public void setToWalletAddress(String toWalletAddress) {
        this.toWalletAddress = toWalletAddress;
    }

    /**
     * tokens is stored as one text value, exactly as passed.
     */
    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    /**
     * Formats at write time. The constructor's "" default does not pass through this setter, so an
     * unset record's amount is the plain empty string, not a formatted value. Direct writes to the
     * public field also skip formatting.
     */
    public void setTxnAmount(String txnAmount) {
        this.txnAmount = AppUtils.getInstance().formatAmountString(txnAmount);
    }

    /**
     * The id is stored unchanged, so a record that was never given an id reports an empty string.
     */
    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public void setTxnRemark(String txnRemark) {
        this.txnRemark = txnRemark;
    }

    public void setTxnStatus(String txnStatus) {
        this.txnStatus = txnStatus;
    }

    public void setTxnTime(String txnTime) {
        this.txnTime = txnTime;
    }

    /**
     * payerId has its own setter and getter, and no other member of this class reads it.
     */
    public String getPayerId() {
        return payerId;
    }

    public String getTxnRemark() {
        return txnRemark;
    }

    public String getTokens() {
        return tokens;
    }

    public void setPayerId(String payerId) {
        this.payerId = payerId;
    }
}
