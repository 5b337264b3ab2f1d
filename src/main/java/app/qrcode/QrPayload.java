/*
 * A plain mutable holder for the values of one scanned payment QR. A parser fills it through the
 * setters and screens read it through the getters. Nothing here checks or derives a value, so each
 * field stays exactly as it was set. A new instance starts with both flags false and every text
 * field null.
 */
package app.qrcode;

/**
 * Fields read from a scanned payment QR by AppUtils.parseUpiUri: payee address (pa), payee name
 * (pn), amount (am), currency (cu), orgid, QRts and QRexpire. Any of them may be null when the
 * QR did not carry it.
 */
public class QrPayload {

    private boolean upi;
    private String payeeVpa;
    private String payeeName;
    /**
     * Kept as the text the QR carried, not as a number, so nothing here rounds or parses it. A
     * caller that needs a number must parse it and handle null.
     */
    private String amount;
    private String currency;
    private String orgId;
    private String qrTimestamp;
    private String qrExpiry;
    /**
     * A stored flag only: nothing in this class compares qrExpiry with the clock, so it stays
     * false until setExpired is called.
     */
    private boolean expired;

    public QrPayload() {
    }

    public boolean isUpi() {
        return upi;
    }

    public void setUpi(boolean upi) {
        this.upi = upi;
    }

    public String getPayeeVpa() {
        return payeeVpa;
    }

    public void setPayeeVpa(String payeeVpa) {
        this.payeeVpa = payeeVpa;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getQrTimestamp() {
        return qrTimestamp;
    }

    public void setQrTimestamp(String qrTimestamp) {
        this.qrTimestamp = qrTimestamp;
    }

    public String getQrExpiry() {
        return qrExpiry;
    }

    public void setQrExpiry(String qrExpiry) {
        this.qrExpiry = qrExpiry;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
