package credential;

import tokens.TokenDetails;

/**
 * Token payload for the PIN flows of WalletPinFragment. Those flows move no tokens, so it is always
 * passed empty.
 */
public class CredentialListener extends TokenDetails {
}
