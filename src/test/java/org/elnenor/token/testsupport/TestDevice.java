/*
 * Prepares every Robolectric test the same way. setUp installs the software keystore, drops any CL
 * connection and marks the build as release-keys. It then nulls the self-typed static fields of
 * the listed classes and gives the device an ANDROID_ID when it has none. tearDown drops the CL
 * connection again. Call setUp before the activity is built, so the app starts from these cleared
 * values.
 */
package org.elnenor.token.testsupport;

import android.app.Application;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.elnenor.upi.security.services.CLServices;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stub.keystore.SoftwareAndroidKeyStore;

/**
 * Device-side set-up for Robolectric runs: the software AndroidKeyStore stand-in (SecureStorage's
 * EncryptedSharedPreferences needs one), a fresh CL service connection, the device's ANDROID_ID
 * (the app's device id; Robolectric's phone has none), a release build (an unrooted phone), and a
 * cold start: the app's singletons are dropped, as a new process would have none. (The phone's
 * PATH, where the root check looks for su, is emptied for the test JVM in pom.xml.)
 */
public final class TestDevice {

    /** The phone's ANDROID_ID, which the app sends as its device id. */
    public static final String ANDROID_ID = "5f3a9c21d04e7b68";

    /**
     * These are fully qualified names for Class.forName, so each class must be on the test
     * classpath or setUp fails with an IllegalStateException naming it. Only static fields typed
     * as the class itself are cleared; a holder declared with another type keeps its value.
     */
    private static final String[] SINGLETONS = {
            "analytics.AnalyticsTracker", "org.elnenor.token.utils.SecureStorage",
            "org.elnenor.token.utils.SessionManager", "org.elnenor.token.utils.AppUtils",
            "org.elnenor.token.utils.CLUtilities", "org.elnenor.token.utils.DeviceInfoHelper",
            "org.elnenor.token.utils.SimManager", "org.elnenor.token.utils.SmsSender",
            "org.elnenor.token.utils.BiometricHelper", "org.elnenor.token.common.Analytics",
            "org.elnenor.token.network.TspInteractionManager", "org.elnenor.token.network.TokenNetworkManager"};

    private TestDevice() {
    }

    /** Call before the app starts (e.g. in @Before). */
    public static void setUp() {
        SoftwareAndroidKeyStore.install();
        CLServices.reset();
        ShadowBuild.setTags("release-keys");
        for (String name : SINGLETONS) {
            dropInstance(name);
        }
        Application application = RuntimeEnvironment.getApplication();
        // This only writes when no value is stored, so an id already present on the device is
        // kept.
        if (Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        }
    }

    private static void dropInstance(String className) {
        try {
            Class<?> type = Class.forName(className);
            for (Field field : type.getDeclaredFields()) {
                // The field type must equal the class exactly, e.g. a static SecureStorage field
                // inside SecureStorage. If such a field were static final, set would throw
                // IllegalAccessException, which ends in the IllegalStateException below.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or an unsettable field names the class and stops setUp, rather than
            // letting the test run with an old instance.
            throw new IllegalStateException(className, e);
        }
    }

    /** Call after each test (e.g. in @After), so the next start connects the CL service again. */
    public static void tearDown() {
        CLServices.reset();
    }
}
