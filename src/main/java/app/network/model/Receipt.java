/*
 * Payment receipt in which every field has a setter but no getter, so values are read through the
 * public fields. The constructor sets status and message to empty strings. The ids, names and
 * addresses stay null, and successful stays false, until they are set.
 */
package app.network.model;

public class Receipt {
    /**
     * successful is independent of status; setting one does not change the other.
     */
    public boolean successful;
    public String status;
    public String message;
    public String txnId;
    public String refNo;
    public String payerName;
    public String payeeName;
    public String payeeVpa;
    public String payerVpa;

    public Receipt(){
        status = "";
        message = "";
    }


    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPayerVpa(String payerVpa) {
        this.payerVpa = payerVpa;
    }

    public void setPayeeVpa(String payeeVpa) {
        this.payeeVpa = payeeVpa;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

}
