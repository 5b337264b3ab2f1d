/*
 * Key-value storage over two preference files: a plain one, and one encrypted by
 * EncryptedSharedPreferences with a master key kept in the Android Keystore. Reads and writes
 * normally go to the encrypted file. migrateLegacyKeys moves older entries out of the plain file,
 * decrypting names and values that CryptoHelper encrypted with the device id as key and the
 * package name as IV. That decryption needs DeviceInfoHelper to have collected the device id
 * first. The singleton keeps the context from its first getInstance call.
 */
package org.elnenor.token.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;
import java.util.Set;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public class SecureStorage {

    private SharedPreferences plainPrefs;
    /**
     * Null when creating the encrypted file failed. hasEncryptedKey and getEncryptedString handle
     * that, while the put, boolean and int methods expect the file to exist.
     */
    private SharedPreferences securePrefs;

    private static SecureStorage instance;
    private final String preferenceName = "eRupee";
    private final String encryptedPreferenceName = "_eRupee";
    private Context context;

    private SecureStorage(Context context) {
        this.context = context;
        plainPrefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        securePrefs = createSecurePrefs(context);
    }

    public static SecureStorage getInstance(Context context) {
        if (instance == null) {
            instance = new SecureStorage(context);
        }
        return instance;
    }

    public SharedPreferences createSecurePrefs(Context context) {
        SharedPreferences sharedPrefrences = null;
        try {

            // Creates the AES-256-GCM master key in the Keystore on first use and returns its
            // alias on later calls.
            String keyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            sharedPrefrences = EncryptedSharedPreferences.create(
                    encryptedPreferenceName,
                    keyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            sharedPrefrences.edit().apply();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return sharedPrefrences;
    }

    public void putEncryptedString(String key, String value) {
        SharedPreferences.Editor editor = securePrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putEncryptedBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = securePrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putEncryptedInt(String key, int value) {

        SharedPreferences.Editor editor = securePrefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    // A missing key gives defValue
    public String getEncryptedString(String key, String defValue) {
        // Because it returns from finally, any exception still yields defValue after logging. A
        // stored value is read only when the key exists.
        String encryptedData = defValue;
        try {

            if (instance.hasEncryptedKey(key)) {
                encryptedData = securePrefs.getString(key, defValue);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        } finally {
            return encryptedData;
        }
    }

    /**
     * Alias for the encrypted read; it never looks in the plain file.
     */
    public String getString(String key, String defValue) {
        return getEncryptedString(key, defValue);
    }

    public String getPlainString(String key, String defValue) {
        String plainData = defValue;
        try {

            if (instance.hasPlainKey(key)) {
                plainData = plainPrefs.getString(key, defValue);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        } finally {
            return plainData;
        }
    }

    public boolean getEncryptedBoolean(String key, boolean defValue) {
        return securePrefs.getBoolean(key, defValue);
    }

    public int getEncryptedInt(String key, int defValue) {
        return securePrefs.getInt(key, defValue);
    }

    // Moves every entry of the plain preferences into the encrypted ones
    public void migrateLegacyKeys(Context context) {
        // Keys containing "PF_" or "IS_" are stored under their real name. Every other key is
        // taken as the Base64 ciphertext of a name and is decrypted first. A failure on one key,
        // such as a name that does not decrypt, is printed and the loop goes on.
        Set<String> keys = plainPrefs.getAll().keySet();
        if (!keys.isEmpty()) {
            for (String key : keys) {
                try {
                    if (key.contains("PF_") || key.contains("IS_") ) {
                        getInstance(context).migrateKey(context, key);
                    } else {
                        key = getInstance(context).decryptValue(key);
                        getInstance(context).migrateKey(context, key);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Decrypts with the device id as key and the package name as IV, after CryptoHelper's 24- and
     * 8-character cuts, and returns null when decryption fails.
     */
    public String decryptValue(String key) {
        String packageName = context.getApplicationContext().getPackageName();
        String deviceId = DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId();
        return CryptoHelper.getInstance().decryptBase64(key, deviceId, packageName);
    }

    /**
     * Encrypts a key name the same way legacy names were stored, so migrateKey can look up the
     * legacy entry; a null device id gives "".
     */
    public String encryptValue(String key) {
        String packageName = context.getApplicationContext().getPackageName();
        if (DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId() != null) {
            String deviceId = DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId();
            return CryptoHelper.getInstance().encryptToBase64(key, deviceId, packageName);
        }
        return "";
    }

    /**
     * Case one: the plain file holds the encrypted name. Its value is decrypted and saved
     * encrypted under the plain name, and the old entry is removed only if the value decrypted to
     * non-empty text. Case two: the plain file holds the name itself.
     */
    public void migrateKey(Context context, String key) {
        String updatedKey = this.encryptValue(key);
        try {
            Boolean aBoolean = false;
            if (instance.hasPlainKey(updatedKey)) {
                String value = getInstance(context).getPlainString(updatedKey, "");
                value = this.decryptValue(value);
                if (!Objects.equals(value, "") && value != null) {
                    getInstance(this.context).putEncryptedString(key, value);
                    getInstance(this.context).removePlain(updatedKey);
                }
            } else if (instance.hasPlainKey(key)) {
                Object plainValue = plainPrefs.getAll().get(key);
                if (plainValue instanceof String) {
                    // A plain text value (for example a PF_ string) stays text
                    getInstance(this.context).putEncryptedString(key, (String) plainValue);
                    getInstance(this.context).removePlain(key);
                    return;
                }
                // Non-string values under PF_ or IS_ names are read as booleans; a stored int
                // throws, and the entry stays. Any other non-string value is saved as false.
                if (key.contains("PF_") || key.contains("IS_")) {
                    aBoolean = plainPrefs.getBoolean(key, false);
                }

                if (aBoolean != null) {
                    getInstance(this.context).putEncryptedBoolean(key, aBoolean);
                    getInstance(this.context).removePlain(key);
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    public boolean hasPlainKey(String key) {
        return plainPrefs != null && plainPrefs.contains(key);
    }

    public boolean hasEncryptedKey(String key) {
        return securePrefs != null && securePrefs.contains(key);
    }

    /**
     * Clears only the encrypted file; the plain file keeps its entries.
     */
    public void clearEncrypted() {
        SharedPreferences.Editor editor = securePrefs.edit();
        editor.clear();
        editor.apply();
    }

    public void removeEncrypted(String key) {
        SharedPreferences.Editor editor = securePrefs.edit();
        editor.remove(key).apply();
    }

    public void removePlain(String key) {
        SharedPreferences.Editor editor = plainPrefs.edit();
        editor.remove(key).apply();
    }
}
