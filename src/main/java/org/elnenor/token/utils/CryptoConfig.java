/*
 * Returns fixed JCA names from one shared, lazily made instance. getTransformation is the full
 * algorithm/mode/padding string, and getAlgorithm is the key algorithm name on its own.
 */
package org.elnenor.token.utils;

/**
 * Cipher of the legacy plain preferences (see CryptoHelper.encryptToBase64/decryptBase64): a
 * 64-bit block cipher in CBC mode, keyed with up to 24 bytes of the device id, with the first 8
 * bytes of the package name as IV.
 */
public class CryptoConfig {

    private static CryptoConfig instance;

    private CryptoConfig() {
    }

    public static CryptoConfig getInstance() {
        if (instance == null) {
            instance = new CryptoConfig();
        }
        return instance;
    }

    public String getTransformation() {
        return "DESede/CBC/PKCS5Padding";
    }

    public String getAlgorithm() {
        return "DESede";
    }
}
