package credentials;

import tokens.TokenDetails;

/**
 * Token payload for the bank-linking (full KYC) credential capture in WalletProfileFragment.
 * Linking moves no tokens, so it carries none and stays empty.
 */
public class CredentialOptions extends TokenDetails {

    public CredentialOptions() {
    }
}
