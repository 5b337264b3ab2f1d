/*
 * Immutable pair of one token's face value and serial number. Both fields are final and are set
 * only by the constructor.
 */
package org.elnenor.token.utils.model;

/**
 * One token of the wallet: its value and serial number. Lists of these are sorted by value and
 * then grouped into Tokens.
 */
public class TokenSort {

    private final double value;
    private final String serialNumber;

    public TokenSort(double value, String serialNumber) {
        this.value = value;
        this.serialNumber = serialNumber;
    }

    public double getValue() {
        return value;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
