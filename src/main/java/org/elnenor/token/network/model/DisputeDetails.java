/*
 * Carries the values of one dispute request. The five core fields are fixed by the constructor,
 * and mobile and email are optional extras filled through setters afterwards. Nothing here checks
 * a value, so nulls and empty strings pass straight through to whoever reads the getters.
 */
package org.elnenor.token.network.model;

/**
 * Parameters of a RaiseDispute request.
 */
public class DisputeDetails {

    private final String userId;
    private final String txnId;
    private final String disputeOf;
    private final String disputeTitle;
    private final String remarks;
    /**
     * Both extras start as empty strings, so a getter returns "" rather than null when its setter
     * was never called. Calling a setter with null replaces that default with null.
     */
    private String mobile = "";
    private String email = "";

    public DisputeDetails(String userId, String txnId, String disputeOf, String disputeTitle, String remarks) {
        this.userId = userId;
        this.txnId = txnId;
        this.disputeOf = disputeOf;
        this.disputeTitle = disputeTitle;
        this.remarks = remarks;
    }

    public String getUserId() {
        return userId;
    }

    public String getTxnId() {
        return txnId;
    }

    public String getDisputeOf() {
        return disputeOf;
    }

    public String getDisputeTitle() {
        return disputeTitle;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
