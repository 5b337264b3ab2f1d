package app.network.model;

import java.io.Serializable;

/**
 * Payment details. The amount is stored as given, with no formatting step.
 */
public class PaymentDetails implements Serializable {
    /**
     * The class has no getters for payerVpa, payeeVpa, currency or note, so they are read from the
     * public fields.
     */
    public String payerVpa;
    public String payeeVpa;
    public String txnId;
    public String timestamp;
    public String amount;
    public String currency;
    public String payerAccount;
    public String status;
    public String reference;
    public boolean paid;
    public String note;


    /**
     * Only txnId and note start empty and paid starts false. Every other field stays null until it
     * is set.
     */
    public PaymentDetails(){
        paid = false;
        txnId = "";
        note = "";
    }

    public String getTxnId() {
        return txnId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Can return null if setAmount was never called.
     */
    public String getAmount() {
        return amount;
    }

    public String getPayerAccount() {
        return payerAccount;
    }

    public String getStatus() {
        return status;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Reflects only the flag set through setPaid. It is not derived from status.
     */
    public boolean isPaid() {
        return paid;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPayerVpa(String payerVpa) {
        this.payerVpa = payerVpa;
    }

    public void setPayeeVpa(String payeeVpa) {
        this.payeeVpa = payeeVpa;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The string is stored unchanged.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setPayerAccount(String payerAccount) {
        this.payerAccount = payerAccount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    // ValAdd answers are kept in the fields below as the parser stores them, and the screens read
    // them under these names: maskName (payerAccount) is the payee name, addr (amount) the payee
    // VPA, walletAddress (status) the payee wallet address, type (reference) the type and code
    // (timestamp) the code.
    public String getName() {
        return payerAccount;
    }

    public String getVpa() {
        return amount;
    }

    public String getAddress() {
        return amount;
    }

    public String getWalletAddress() {
        return status;
    }

    public String getType() {
        return reference;
    }

    public String getCode() {
        return timestamp;
    }

    public String getPayerVpa() {
        return payerVpa;
    }

    public String getPayeeVpa() {
        return payeeVpa;
    }

    public String getCurrency() {
        return currency;
    }

    public String getNote() {
        return note;
    }
}
