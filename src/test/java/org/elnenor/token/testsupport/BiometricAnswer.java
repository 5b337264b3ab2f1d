/*
 * Lets a Robolectric test act as both the device's biometric hardware and the user's finger.
 * enrolled() runs before the app checks what the phone can do. It makes the manager shadow report
 * strong biometrics plus device credential, and makes the keyguard report secure. approve and
 * reject first run the main looper until the app's prompt exists. They then complete that prompt
 * session through the prompt shadow and idle the looper again, so the app's callbacks have run
 * before the test asserts.
 */
package org.elnenor.token.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.Duration;

/**
 * Answers the app's biometric prompts under Robolectric. The app's own code path runs unchanged
 * (androidx BiometricManager/BiometricPrompt on top of the platform ones); Robolectric's
 * ShadowBiometricManager says what the phone can do and ShadowBiometricPrompt holds the prompt the
 * app showed, which this class approves or rejects like the user's finger would.
 */
public final class BiometricAnswer {

    private BiometricAnswer() {
    }

    /** The phone has a strong biometric and a screen lock set up. */
    public static void enrolled() {
        biometricShadow().setCanAuthenticate(true);
        // The authenticator type is the bitwise OR of both classes, so a check that asks for
        // either strong biometrics or device credential finds one available.
        biometricShadow().setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        // Both keyguard flags are set, so isDeviceSecure and isKeyguardSecure give the same answer
        // as the enrolled biometric.
        secureLockScreen(true);
    }

    /** The prompt the app shows now, or null. */
    public static BiometricPrompt currentPrompt() {
        return ShadowBiometricPrompt.getCurrentPrompt();
    }

    /** Waits for the app's prompt (running the main looper) and approves it. */
    public static void approve(Duration timeout) throws InterruptedException {
        awaitPrompt(timeout);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Idling after the result runs whatever main-looper work the success triggered, so the
        // app's callback has fired before approve returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's prompt and ends it with this error (e.g. BIOMETRIC_ERROR_USER_CANCELED). */
    public static void reject(Duration timeout, int errorCode, String message) throws InterruptedException {
        awaitPrompt(timeout);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(errorCode, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app shows a prompt. */
    public static BiometricPrompt awaitPrompt(Duration timeout) throws InterruptedException {
        // The deadline is in wall-clock milliseconds. With a 10 s timeout and a 20 ms sleep per
        // round, the loop makes at most about 500 rounds, and each round also moves the looper
        // clock forward 100 ms.
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
            if (prompt != null) {
                return prompt;
            }
            // This is checked after looking for the prompt, so a prompt that appears in the last
            // round still wins.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app showed no biometric prompt within " + timeout);
            }
            // the androidx prompt fragment may post its work with a delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets the wall-clock deadline advance and gives work on other threads
            // time to progress.
            Thread.sleep(20);
        }
    }

    /**
     * Extracts the Robolectric shadow behind the application's BiometricManager, so the
     * capabilities it reports can be set.
     */
    private static ShadowBiometricManager biometricShadow() {
        Context context = RuntimeEnvironment.getApplication();
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        return Shadow.extract(manager);
    }

    private static void secureLockScreen(boolean secure) {
        Context context = RuntimeEnvironment.getApplication();
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguardManager).setIsDeviceSecure(secure);
        shadowOf(keyguardManager).setIsKeyguardSecure(secure);
    }
}
