/*
 * The base isEmpty is fixed at true. A subclass that adds token lists must override it, or its
 * tokens would count as absent and be left out of the Trust text.
 */
package tokens;

/**
 * Token payload of a CL getCredential call (CLUtilities.getCredentials, 8th argument). Gson
 * writes it into the Salt and into the hashed Trust text, so the field names of a subclass are
 * part of the signed data. Each flow that moves tokens passes its own subclass with the lists it
 * fills (for example payload.PaymentTokens, x5.RequestPayload); this base carries no tokens and is
 * what the PIN and bank-linking flows pass.
 */
public class TokenDetails {

    /**
     * True when there are no tokens to send; an empty payload is left out of the Trust text.
     */
    public boolean isEmpty() {
        // Constant, because this class holds no lists to check.
        return true;
    }
}
