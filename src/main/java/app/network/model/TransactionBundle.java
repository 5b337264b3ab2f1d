package app.network.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Group of transaction records with one summary and one contact.
 */
public class TransactionBundle implements Serializable {
    public List<TransactionRecord> transactions;
    public TokenDetails summary;
    public ContactInfo contact;
    public boolean active;
    public String title;
    public String subtitle;
    public String code;
    public String message;
    /**
     * Transactions, summary and contact are all created here, so their getters return non-null
     * values unless the fields are reassigned.
     */
    public TransactionBundle() {
        active = false;
        title = "";
        subtitle = "";
        // The list starts empty rather than null.
        transactions = new ArrayList<>();
        summary = new TokenDetails();
        contact = new ContactInfo();
    }

    /**
     * Appends in call order and keeps duplicates.
     */
    public void addTransaction(TransactionRecord transaction){
        transactions.add(transaction);
    }

    public TokenDetails getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ContactInfo getContact() {
        return contact;
    }

    /**
     * Returns the live list, so changes made by the caller affect this bundle.
     */
    public List<TransactionRecord> getTransactions() {
        return transactions;
    }

    public boolean isActive() {
        return active;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * message and code have no getters and are read through the public fields.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The outcome flag, the same as isActive().
     */
    public boolean isSuccess() {
        return active;
    }

    /**
     * The server's errCode, which the parser keeps in title.
     */
    public String getErrorCode() {
        return title;
    }

    /**
     * The server's msg, which the parser keeps in subtitle.
     */
    public String getErrorMessage() {
        return subtitle;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The amount and denominations of the transaction, the same as getSummary().
     */
    public TokenDetails getTokenDetails() {
        return summary;
    }

    /**
     * The bank details of the transaction, the same as getContact().
     */
    public ContactInfo getBankDetails() {
        return contact;
    }
}
