/*
 * Unset slots stay null, and under Gson's default of skipping nulls they produce no key. The JSON
 * therefore names only the chosen action, for example a single "pay" key holding the digest.
 */
package org.elnenor.token.getCredential.model.request;

/**
 * Trust block of a CL getCredential call. Only the field matching the action is set, with the
 * sealed digest of the request (see CLUtilities.buildTrust). Gson writes the field names as JSON
 * keys.
 */
public class Trust {
    private String binding;
    private String kyc;
    private String pay;
    private String changeTpin;

    public String getBinding() { return binding; }

    public String getKyc() { return kyc; }

    public String getPay() { return pay; }

    public String getChangeTpin() { return changeTpin; }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public void setKyc(String kyc) {
        this.kyc = kyc;
    }

    public void setPay(String pay) {
        this.pay = pay;
    }

    public void setChangeTpin(String changeTpin) {
        this.changeTpin = changeTpin;
    }
}
