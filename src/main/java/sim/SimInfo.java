/*
 * Plain holder with a no-argument constructor and one getter and one setter per field. It does no
 * validation or parsing, so every value is exactly what the filler set. The strings stay null
 * until set.
 */
package sim;

/**
 * One active SIM as SimManager.getActiveSims reads it from the SubscriptionManager. SimManager
 * fills displayName, subscriptionId, slotIndex, iccId, mcc and mnc; saveSimBinding stores
 * "mcc/mnc/iccId/package".
 */
public class SimInfo {

    private String displayName;
    /**
     * Stays 0 until set, which reads the same as the first slot.
     */
    private int slotIndex;
    private String subscriptionId;
    private String iccId;
    /**
     * mcc and mnc are kept as separate strings, so they can be joined with iccId into the binding
     * text.
     */
    private String mcc;
    private String mnc;

    public SimInfo() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getIccId() {
        return iccId;
    }

    public void setIccId(String iccId) {
        this.iccId = iccId;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }
}
