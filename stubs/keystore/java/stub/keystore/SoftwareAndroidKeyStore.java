/*
 * STAND-IN for the Android Keystore under Robolectric, which has none. It is a plain
 * java.security.Provider named "AndroidKeyStore" with software keys held in memory for the life
 * of the process: a KeyStore ("AndroidKeyStore") and a KeyGenerator for "AES"
 * that read the alias and key size from the android.security.keystore.KeyGenParameterSpec, which
 * is what androidx.security-crypto (MasterKeys) and Tink's AndroidKeystoreKmsClient ask for. The
 * keys are ordinary SecretKeySpec keys, so AES/GCM comes from the JVM's own providers.
 * Only test runs and the Robolectric start command call install(); on a device the platform's
 * AndroidKeyStore is used and install() is never called. It protects nothing.
 */
package stub.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SoftwareAndroidKeyStore extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** alias -> key, shared by every KeyStore instance of this process, like the device key store. */
    private static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();

    private SoftwareAndroidKeyStore() {
        super(NAME, "1.0", "Software stand-in for the Android Keystore (tests only)");
        putService(new Service(this, "KeyStore", NAME, SoftKeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new SoftKeyStoreSpi();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", SoftKeyGeneratorSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                // Generated keys are plain SecretKeySpec objects, so getEncoded() gives the raw
                // key bytes and any JVM provider can use them, unlike the Android Keystore, whose
                // keys never expose their key material.
                return new SoftKeyGeneratorSpi("AES", 256);
            }
        });
    }

    /** Adds the provider once (as last provider); later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new SoftwareAndroidKeyStore());
        }
    }

    private static final class Entry {
        final Key key;
        final Date created = new Date();

        Entry(Key key) {
            this.key = key;
        }
    }

    /** The KeyStore view of the in-memory keys. load(null) is all the key store needs. */
    public static final class SoftKeyStoreSpi extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = KEYS.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = KEYS.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("Only secret keys are kept");
            }
            KEYS.put(alias, new Entry(key));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificates are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The key store lives in memory only");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // nothing to load: keys live in memory
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            // nothing to load: keys live in memory
        }
    }

    /**
     * Generates a software key and keeps it under the alias of the KeyGenParameterSpec passed to
     * init (read by reflection, so this class also loads where android classes are missing).
     */
    public static final class SoftKeyGeneratorSpi extends KeyGeneratorSpi {
        private final String algorithm;
        private int keySize;
        private String alias;
        private SecureRandom random = new SecureRandom();

        SoftKeyGeneratorSpi(String algorithm, int defaultKeySize) {
            this.algorithm = algorithm;
            this.keySize = defaultKeySize;
        }

        @Override
        protected void engineInit(SecureRandom secureRandom) {
            if (secureRandom != null) {
                random = secureRandom;
            }
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
            if (params == null) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            try {
                // Only the alias and key size are read; purposes, block modes, paddings and
                // user-authentication settings in the spec are ignored and never enforced, unlike
                // Android, where the key can be used only as the spec allows.
                Method getAlias = params.getClass().getMethod("getKeystoreAlias");
                Method getKeySize = params.getClass().getMethod("getKeySize");
                alias = (String) getAlias.invoke(params);
                int size = (Integer) getKeySize.invoke(params);
                if (size > 0) {
                    keySize = size;
                }
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("Not a KeyGenParameterSpec: " + params.getClass().getName());
            }
            if (alias == null || alias.isEmpty()) {
                throw new InvalidAlgorithmParameterException("The key alias is missing");
            }
            engineInit(secureRandom);
        }

        @Override
        protected void engineInit(int size, SecureRandom secureRandom) {
            keySize = size;
            engineInit(secureRandom);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (keySize % 8 != 0) {
                throw new IllegalStateException(new NoSuchAlgorithmException("Key size " + keySize));
            }
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, algorithm);
            if (alias != null) {
                KEYS.put(alias, new Entry(key));
            }
            return key;
        }
    }
}
