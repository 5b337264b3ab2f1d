/*
 * Holds shared, mutable placeholder values and one fixed length that screens hand to the network
 * layer; the class cannot be instantiated.
 */
package org.elnenor.token.network;

/**
 * Values the screens pass to the network layer.
 */
public final class NetworkConstants {

    /**
     * The arguments most screens give TspInteractionManager.getInstance. The manager is a single
     * shared instance and does not depend on them.
     */
    public static String deviceId = "";
    public static String emptyValue = "";

    /**
     * Length of the random part of a transaction id ("001" + random characters).
     */
    public static final int keyLength = 32;

    private NetworkConstants() {
    }
}
