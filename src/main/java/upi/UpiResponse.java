/*
 * Plain holder with no parsing of its own: whoever reads the returned query parameters sets status
 * and txnRef, and both stay null until then.
 */
package upi;

/**
 * The outcome a UPI app reports back after a payment intent: its Status and txnRef query
 * parameters.
 */
public class UpiResponse {

    private String status;
    private String txnRef;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTxnRef() {
        return txnRef;
    }

    public void setTxnRef(String txnRef) {
        this.txnRef = txnRef;
    }
}
