/*
 * Mutable view of one transaction: its id, status, type, remark, note, code, both parties' names,
 * wallet addresses and VPAs, time, tokens, amount, payment mode and reference id. There is no
 * constructor, so every field starts null and each getter returns null until a setter runs. The
 * amount is the only field changed on the way in: setTxnAmount and setAmount both pass the text
 * through AppUtils formatAmountString and store its result. Direct writes to the public field skip
 * that step. Several fields also answer to a second name; for example, txnTime is also read
 * through getTransactionTime and getDateTime.
 */
package app.network.model;

import java.util.List;

import org.elnenor.token.utils.AppUtils;

import java.io.Serializable;

public class Transaction implements Serializable {
    public String txnId;
    public String txnStatus;
    public String txnType;
    public String txnRemark;
    public String fromWalletAddress;
    public String fromName;
    public String toWalletAddress;
    public String toName;
    public String txnTime;
    public String tokens;
    public String payeeVpa;
    public String payerVpa;
    /**
     * When set through a setter, txnAmount holds the formatted text that setTxnAmount produced,
     * not the raw input.
     */
    public String txnAmount;
    public String txnNote;
    public String txnCode;


    public void setTxnNote(String txnNote) {
        this.txnNote = txnNote;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromWalletAddress() {
        return fromWalletAddress;
    }

    public String getPayeeVpa() {
        return payeeVpa;
    }

    public String getPayerVpa() {
        return payerVpa;
    }

    public String getTxnCode() {
        return txnCode;
    }

    public String getToName() {
        return toName;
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

    public String getTxnNote() {
        return txnNote;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setFromWalletAddress(String fromWalletAddress) {
        this.fromWalletAddress = fromWalletAddress;
    }

    public void setPayeeVpa(String payeeVpa) {
        this.payeeVpa = payeeVpa;
    }

    public void setPayerVpa(String payerVpa) {
        this.payerVpa = payerVpa;
    }
    public void setTxnCode(String txnCode) {
        this.txnCode = txnCode;
    }
    public void setToName(String toName) {
        this.toName = toName;
    }



    public void setToWalletAddress(String toWalletAddress) {
        this.toWalletAddress = toWalletAddress;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    /**
     * Formatting happens at write time, so getTxnAmount and getAmount return the stored result
     * without formatting it again.
     */
    public void setTxnAmount(String txnAmount) {
        this.txnAmount = AppUtils.getInstance().formatAmountString(txnAmount);
    }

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

    public void setTxnType(String txnType) {
        this.txnType = txnType;
    }

    @Override
    public String toString() {
        // Lists thirteen fields and leaves out txnNote, txnCode, paymentMode, upiRefId and items.
        // Null fields print as the text null, so a Transaction with only txnId "T1" set starts
        // Transaction{txnId='T1', txnStatus='null'.
        return "Transaction{" +
                "txnId='" + txnId + '\'' +
                ", txnStatus='" + txnStatus + '\'' +
                ", txnType='" + txnType + '\'' +
                ", txnRemark='" + txnRemark + '\'' +
                ", fromWalletAddress='" + fromWalletAddress + '\'' +
                ", fromName='" + fromName + '\'' +
                ", toWalletAddress='" + toWalletAddress + '\'' +
                ", toName='" + toName + '\'' +
                ", txnTime='" + txnTime + '\'' +
                ", tokens='" + tokens + '\'' +
                ", payeeVpa='" + payeeVpa + '\'' +
                ", payerVpa='" + payerVpa + '\'' +
                ", txnAmount='" + txnAmount + '\'' +
                '}';
    }

    public String paymentMode;
    public String upiRefId;
    /**
     * Tokens that came back with the transaction (the change of a payment). No parser fills it.
     */
    public List<TokenItem> items;

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getUpiRefId() {
        return upiRefId;
    }

    /**
     * Second name for upiRefId; there is no matching setter under this name.
     */
    public String getUpiId() {
        return upiRefId;
    }

    public void setUpiRefId(String upiRefId) {
        this.upiRefId = upiRefId;
    }

    public String getTxnType() {
        return txnType;
    }

    public String getTxnRemark() {
        return txnRemark;
    }

    public String getTokens() {
        return tokens;
    }

    /**
     * Returns the held list itself, or null when setItems was never called.
     */
    public List<TokenItem> getItems() {
        return items;
    }

    /**
     * Stores the given list without copying it, so later changes the caller makes to that list
     * show here.
     */
    public void setItems(List<TokenItem> items) {
        this.items = items;
    }

    // Names the unload and report screens use for the same fields.
    public String getTransactionId() {
        return txnId;
    }

    public void setTransactionId(String txnId) {
        this.txnId = txnId;
    }

    public String getTransactionTime() {
        return txnTime;
    }

    /**
     * Reads the same field as getTransactionTime and getTxnTime, which setDateTime and setTxnTime
     * both overwrite.
     */
    public String getDateTime() {
        return txnTime;
    }

    public void setDateTime(String txnTime) {
        this.txnTime = txnTime;
    }

    public String getStatus() {
        return txnStatus;
    }

    public void setStatus(String txnStatus) {
        this.txnStatus = txnStatus;
    }

    public String getAmount() {
        return txnAmount;
    }

    /**
     * Goes through setTxnAmount, so this name also stores the formatted amount.
     */
    public void setAmount(String txnAmount) {
        setTxnAmount(txnAmount);
    }
}
