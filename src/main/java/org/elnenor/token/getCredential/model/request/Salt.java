/*
 * Mutable data holder for a credential request: every field starts null or as an empty list and is
 * filled through setters before the object is read back through getters. No field is checked or
 * derived, so it carries whatever values callers set.
 */
package org.elnenor.token.getCredential.model.request;

import java.util.ArrayList;

import tokens.TokenDetails;

public class Salt {
    private String appId;
    private String deviceId;
    private String mobileNumber;
    private String payeeAddr;
    private String payerAddr;
    private String random;
    /**
     * Public, and also reachable through its getter and setter, so callers can change it directly
     * without going through setTokenDetails.
     */
    public TokenDetails tokenDetails;
    /**
     * Public and starts as an empty list. getTxnId returns this same list object, so changes made
     * through it show up here.
     */
    public ArrayList<String> txnId = new ArrayList<>();
    private String txnAmount;
    private String txnTimestamp;
    /**
     * Starts empty and only grows through addCredType. Duplicates are kept in insertion order, and
     * getCredType returns the live list.
     */
    private ArrayList<String> credType = new ArrayList<>();
    private String eRupeeWalletAddress;

    public void addCredType(String txnCredType) {
        credType.add(txnCredType);
    }

    public String getAppId() { return appId; }

    public ArrayList<String> getCredType() { return credType; }

    public String getDeviceId() { return deviceId; }

    public String getMobileNumber() { return mobileNumber; }

    public String getPayeeAddr() { return payeeAddr; }

    public String getPayerAddr() { return payerAddr; }

    public String getRandom() { return random; }

    public TokenDetails getTokenDetails() { return tokenDetails; }

    public String getTxnAmount() { return txnAmount; }

    public ArrayList<String> getTxnId() { return txnId; }

    public String getTxnTimestamp() { return txnTimestamp; }

    public String geteRupeeWalletAddress() { return eRupeeWalletAddress; }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setPayeeAddr(String payeeAddr) {
        this.payeeAddr = payeeAddr;
    }

    public void setPayerAddr(String payerAddr) {
        this.payerAddr = payerAddr;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public void setTokenDetails(TokenDetails tokenDetails) {
        this.tokenDetails = tokenDetails;
    }

    public void setTxnAmount(String txnAmount) {
        this.txnAmount = txnAmount;
    }

    /**
     * Replaces the whole list reference instead of adding to it, so entries added earlier through
     * the old list no longer appear.
     */
    public void setTxnId(ArrayList<String> txnId) {
        this.txnId = txnId;
    }

    public void setTxnTimestamp(String txnTimestamp) {
        this.txnTimestamp = txnTimestamp;
    }

    public void seteRupeeWalletAddress(String eRupeeWalletAddress) {
        this.eRupeeWalletAddress = eRupeeWalletAddress;
    }
}
