/*
 * Collects what a pay-type answer returns on top of the inherited status fields: an ordered
 * credential list, the Txn reference, an optional transaction, and plain token and sign strings.
 * Several getters are aliases. getSignedCredential and getCredItem return the first credential,
 * getTxnInfo and getResultData return the reference, and getTxnId reads the inherited msgId rather
 * than the reference.
 */
package app.network.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a Pay request (send, unload, deregister, collect): the status fields, the credentials
 * of the first Ref, the Txn reference, and for collect the payer's transaction with its TOKEN and
 * SIGN credentials.
 */
public class ErrorResponse extends BaseResponse {

    /**
     * Credentials in document order. The first one is the signed credential whose payload goes
     * to the CL's registerState.
     */
    public List<CredItem> creds;
    /**
     * The Txn element of the answer.
     */
    public Reference txnReference;
    /**
     * The collect request's transaction (parseCollectPay).
     */
    public Transaction transaction;
    /**
     * The tokens sent, when a caller knows them. No parser fills this.
     */
    public TokenDetails details;
    public String token;
    public String sign;

    public ErrorResponse() {
        // Only creds is created up front, so getSignedCredential can call isEmpty without a null
        // check; the reference, transaction, details, token and sign start null.
        creds = new ArrayList<>();
    }

    public void addCred(CredItem cred) {
        creds.add(cred);
    }

    public List<CredItem> getCreds() {
        return creds;
    }

    /**
     * The first credential, or null when the answer carried none.
     */
    public CredItem getSignedCredential() {
        // An empty list gives null rather than an exception. With three credentials added, the one
        // from the first addCred call is returned.
        return creds.isEmpty() ? null : creds.get(0);
    }

    /**
     * The first credential under the name the unload and deregister screens use.
     */
    public CredItem getCredItem() {
        return getSignedCredential();
    }

    public void setReference(Reference reference) {
        this.txnReference = reference;
    }

    /**
     * The Txn reference; its id is the transaction id.
     */
    public Reference getTxnInfo() {
        return txnReference;
    }

    /**
     * The Txn reference under the name the unload screen uses.
     */
    public Reference getResultData() {
        return txnReference;
    }

    /**
     * The echoed Head msgId, which for a pay request is the transaction id the app sent.
     */
    public String getTxnId() {
        return msgId;
    }

    /**
     * The server's msg.
     */
    public String getStatusMessage() {
        return message;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * The collect request's transaction.
     */
    public Transaction getData() {
        // getData returns the transaction, not credential data; it is null unless setTransaction
        // was called.
        return transaction;
    }

    public TokenDetails getDetails() {
        return details;
    }

    public void setDetails(TokenDetails details) {
        this.details = details;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
