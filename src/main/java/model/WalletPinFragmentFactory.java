package model;

/**
 * The name the receive screen uses for a collect party; it is a PayUserDetails.
 */
public class WalletPinFragmentFactory extends PayUserDetails {
}
