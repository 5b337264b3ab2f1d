/*
 * Callback pair: onSuccess carries no data, while onError carries a code and a message.
 */
package org.elnenor.token.utils;

/**
 * Result of BiometricHelper.authenticate.
 */
public interface AuthCallback {
    void onSuccess();

    void onError(int errorCode, CharSequence errString);
}
