package org.elnenor.token.testsupport;

import org.elnenor.upi.security.services.CLServices;

import stub.keystore.SoftwareAndroidKeyStore;

/**
 * Device-side set-up for Robolectric runs: the software AndroidKeyStore stand-in (SecureStorage's
 * EncryptedSharedPreferences needs one) and a fresh CL service connection.
 */
public final class TestDevice {

    private TestDevice() {
    }

    /** Call before the app starts (e.g. in @Before). */
    public static void setUp() {
        SoftwareAndroidKeyStore.install();
        CLServices.reset();
    }

    /** Call after each test (e.g. in @After), so the next start connects the CL service again. */
    public static void tearDown() {
        CLServices.reset();
    }
}
