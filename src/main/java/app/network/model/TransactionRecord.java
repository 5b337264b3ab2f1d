package app.network.model;

import org.elnenor.token.utils.AppUtils;

import java.io.Serializable;

/**
 * Transaction history row, with every value stored as a string.
 */
public class TransactionRecord implements Serializable {
    /**
     * The amount is kept as text and setAmount stores it exactly as given.
     */
    public String txnTime;
    public String txnRef;
    public String txnLabel;
    public String txnType;
    public String txnStatus;
    public String amount;
    public String currency;
    public String payeeId;
    public String payeeVpa;
    public String payerId;
    public String payerVpa;
    public String remark;
    public String note;
    public String refCode;
    public String refId;
    /**
     * refNo has a setter but no getter, and payerId has no accessors. Both are read through the
     * public fields.
     */
    public String refNo;

    /**
     * Every field starts empty, so the getters return non-null values unless a setter was passed
     * null.
     */
    public TransactionRecord(){
        payerId = "";
        payeeId = "";
        refCode = "";
        refId = "";
        txnStatus = "";
        payeeVpa = "";
        payerVpa = "";
        // amount also defaults to an empty string, so a numeric parse of an unset record throws
        // NumberFormatException.
        amount = "";
        currency = "";
        remark = "";
        note = "";
        refNo = "";
        txnType = "";
        txnTime = "";
        txnRef = "";
        txnLabel = "";
    }

    /**
     * Setters overwrite the value with no validation.
     */
    public void setTxnStatus(String txnStatus) {
        this.txnStatus = txnStatus;
    }

    public void setTxnLabel(String txnLabel) {
        this.txnLabel = txnLabel;
    }

    public String getAmount() {
        return amount;
    }

    public String getTxnType() {
        return txnType;
    }

    public String getPayerVpa() {
        return payerVpa;
    }

    public String getTxnRef() {
        return txnRef;
    }

    public String getRemark() {
        return remark;
    }

    public String getTxnTime() {
        return txnTime;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRefCode() {
        return refCode;
    }

    public String getPayeeId() {
        return payeeId;
    }

    public String getRefId() {
        return refId;
    }

    public String getNote() {
        return note;
    }

    public String getTxnStatus() {
        return txnStatus;
    }

    public String getTxnLabel() {
        return txnLabel;
    }

    /**
     * The value is stored unchanged.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setTxnType(String txnType) {
        this.txnType = txnType;
    }

    public void setPayerVpa(String payerVpa) {
        this.payerVpa = payerVpa;
    }

    public void setTxnRef(String txnRef) {
        this.txnRef = txnRef;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTxnTime(String txnTime) {
        this.txnTime = txnTime;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public void setRefCode(String refCode) {
        this.refCode = AppUtils.getInstance().formatAmountString(refCode);
    }

    public void setPayeeId(String payeeId) {
        this.payeeId = payeeId;
    }

    public void setPayeeVpa(String payeeVpa) {
        this.payeeVpa = payeeVpa;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPayerId() {
        return payerId;
    }

    public String getPayeeVpa() {
        return payeeVpa;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setPayerId(String payerId) {
        this.payerId = payerId;
    }

    // The GetTxn and GetAllTxn parsers store each detail in a field of another name (see
    // ResponseParser.parseGetTxn). The getters below read those fields under the detail's own
    // name: TxnType is in txnStatus, TxnStatus in refId, TxnTime in note, TxnAmount in refCode,
    // TxnId in payeeId, paymentMode in txnRef, upiRefId in txnLabel, toName in remark, payeeVpa
    // in txnTime and toWalletAddress in currency.
    public String getTransactionType() {
        return txnStatus;
    }

    public String getStatus() {
        return refId;
    }

    public String getDateTime() {
        return note;
    }

    public String getTxnAmount() {
        return refCode;
    }

    public String getTxnId() {
        return payeeId;
    }

    public String getTransactionId() {
        return payeeId;
    }

    public String getRequestId() {
        return payeeId;
    }

    public String getTxnCode() {
        return txnRef;
    }

    public String getTxnNote() {
        return txnLabel;
    }

    public String getUserName() {
        return remark;
    }

    public String getVpa() {
        return txnTime;
    }

    public String getWalletAddress() {
        return currency;
    }
}
