/*
 * Adds six dispute strings to the inherited status fields; each has a plain getter and setter, and
 * all stay null until set.
 */
package app.network.model;

/**
 * One dispute: the status fields of BaseResponse (status holds the dispute status RAISED,
 * IN-PROGRESS or RESOLVED) and the dispute details.
 */
public class DisputeInfo extends BaseResponse {

    public String disputeId;
    public String txnId;
    /**
     * amount and time are kept as raw text; no parsing or formatting happens here.
     */
    public String amount;
    public String resolutionMsg;
    public String disputeOf;
    public String time;

    public String getDisputeId() {
        return disputeId;
    }

    public String getTxnId() {
        return txnId;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * The resolution message (resolutionMsg).
     */
    public String getResolutionMessage() {
        return resolutionMsg;
    }

    public String getDisputeOf() {
        return disputeOf;
    }

    public String getTime() {
        return time;
    }

    public void setDisputeId(String disputeId) {
        this.disputeId = disputeId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * The setter keeps the short field name while the getter is getResolutionMessage, so both
     * names refer to one value.
     */
    public void setResolutionMsg(String resolutionMsg) {
        this.resolutionMsg = resolutionMsg;
    }

    public void setDisputeOf(String disputeOf) {
        this.disputeOf = disputeOf;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
