/*
 * Extends TokenDetails with two lists. isEmpty is true only when both are null or empty, so a
 * payload with only change or only picked tokens is not empty.
 */
package payload;

import java.util.List;

import tokens.TokenDetails;

/**
 * Token payload of a PAY credential request: the picked tokens and the change expected back. It
 * is serialised with Gson into the CL salt and trust, so the field names are part of the signed
 * data.
 */
public class PaymentTokens extends TokenDetails {
    public List<ChangeTokenItem> changeTokens;
    public List<SelectedTokenItem> selectedTokens;

    public PaymentTokens() {
    }

    public boolean isEmpty() {
        return (changeTokens == null || changeTokens.isEmpty())
                && (selectedTokens == null || selectedTokens.isEmpty());
    }
}
