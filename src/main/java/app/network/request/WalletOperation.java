/*
 * Operation kinds; ordinal() and compareTo follow declaration order, so reordering constants
 * changes them.
 */
package app.network.request;

public enum WalletOperation {
    IDENTITY,
    SET_PIN,
    SET_FORGET_PIN_FULL,
    SET_FORGET_PIN_MIN,
    CHANGE_PIN,
    FULL_KYC,
    MIN_KYC,
    PAY,
    DEREGISTER,
    FORGET,
    AADHAAR,
    OTP
}
