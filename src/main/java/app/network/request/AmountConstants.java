/*
 * Holds an int length value of 12 and a zero amount string with two decimal places.
 */
package app.network.request;

public interface AmountConstants {

    int MAX_LENGTH = 12;

    String ZERO_AMOUNT = "0.00";
}
