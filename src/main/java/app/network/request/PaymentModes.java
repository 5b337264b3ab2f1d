package app.network.request;

/**
 * Upper-case mode strings. UPI_MODE holds the same text as IntentKeys.UPI_LABEL.
 */
public interface PaymentModes {

    // Payment mode constants

    String UPI_MODE = "UPI";
    String ERUPEE_MODE = "ERUPEE";

}
