/*
 * Symmetric encryption helpers: raw AES-GCM on byte arrays, and a string pair that encrypts to and
 * decrypts from Base64 with the algorithm and transformation supplied by CryptoConfig. The string
 * methods first cut the key to 24 and the IV to 8 characters and use their bytes as key and IV.
 * The same key and IV strings must therefore be given in both directions. Every method logs a
 * failure and returns null instead of throwing it.
 */
package org.elnenor.token.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    private static CryptoHelper instance;

    private CryptoHelper() {
    }

    public static CryptoHelper getInstance() {
        if (instance == null) {
            instance = new CryptoHelper();
        }
        return instance;
    }

    /**
     * The output is the ciphertext with the 16-byte tag appended, so a 10-byte message gives 26
     * bytes. Any failure, including a key of invalid length, returns null rather than the empty
     * array.
     */
    public byte[] encryptAesGcm(byte[] message, byte[] key, byte[] iv) {
        byte[] result = new byte[0];
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/" + "NoPadding");
            // 128-bit tag, the GCM default on Android; a desktop JVM accepts only a GCM spec here
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, gcmParameterSpec);
            result = cipher.doFinal(message);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return result;
    }

    /**
     * Longer keys keep their first 24 characters, so a 40-character device id becomes its first
     * 24. Shorter keys pass unchanged, so the key's byte length follows the input.
     */
    private String truncateKey(String key) {
        if (key.length() > 24) {
            key = key.substring(0, 24);
        }
        return key;
    }

    /**
     * Same rule with 8 characters: a package name such as "org.elnenor.token" becomes "org.elne".
     */
    private String truncateIv(String iv) {
        if (iv.length() > 8) {
            iv = iv.substring(0, 8);
        }
        return iv;
    }

    public String decryptBase64(String encryptedData, String key, String iv) {

        String resultStr = null;

        // Null or empty input skips all work and returns null.
        if (!TextUtils.isEmpty(encryptedData)) {
            key = truncateKey(key);
            iv = truncateIv(iv);
            byte[] result = new byte[0];
            // DEFAULT decoding also accepts the unwrapped output of encryptToBase64.
            byte[] encText = Base64.decode(encryptedData.getBytes(), Base64.DEFAULT);

            Cipher cipher = null;
            try {
                cipher = Cipher.getInstance(CryptoConfig.getInstance().getTransformation());
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                AppLogger.getInstance().logException(e);
                return null;
            }

            try {
                byte[] keyData = key.getBytes();
                SecretKeySpec secretKeySpec = new SecretKeySpec(keyData, CryptoConfig.getInstance().getAlgorithm());

                byte[] ivData = iv.getBytes();
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivData));
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
                return null;
            }

            try {
                result = cipher.doFinal(encText);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                AppLogger.getInstance().logException(e);
                return null;
            }

            // Bytes are read as UTF-8, which matches String.getBytes in encryptToBase64 because
            // Android's default charset is UTF-8.
            resultStr = new String(result, StandardCharsets.UTF_8);
        }
        return resultStr;
    }


    /**
     * data, key and iv must be non-null; a null throws from getBytes or the truncate helpers
     * instead of returning null.
     */
    public String encryptToBase64(String data, String key, String iv) {
        key = truncateKey(key);
        iv = truncateIv(iv);

        byte[] inputArray = data.getBytes();
        byte[] keyArray = key.getBytes();
        byte[] ivArray = iv.getBytes();

        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance(CryptoConfig.getInstance().getTransformation());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        SecretKey secretKey = new SecretKeySpec(keyArray, CryptoConfig.getInstance().getAlgorithm());
        IvParameterSpec ivSpec = new IvParameterSpec(ivArray);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        byte[] result = new byte[0];
        try {
            result = cipher.doFinal(inputArray);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }

        // NO_WRAP keeps the result on one line with no trailing newline, so it can also serve as a
        // preference key.
        return  Base64.encodeToString(result, Base64.NO_WRAP);
    }
}
