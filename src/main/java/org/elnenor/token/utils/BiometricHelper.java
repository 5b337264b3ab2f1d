/*
 * Shows a system biometric prompt that also accepts the device PIN, pattern or password, and turns
 * its outcome into calls on an AuthCallback. authenticate first checks whether a strong biometric
 * or a device credential is enrolled. It may open the enrollment settings screen, then builds and
 * shows the prompt in the same call. The context passed in must be an AppCompatActivity, since
 * both the enrollment launch and the prompt cast it.
 */
package org.elnenor.token.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

import org.elnenor.token.R;

public class BiometricHelper {

    private static BiometricHelper instance;

    /**
     * Request code sent with the enrollment intent, so the activity can tell that result apart in
     * its own result handling.
     */
    private static final int REQUEST_CODE_BIOMETRIC_ENROLL = 101010;

    private BiometricHelper() {

    }

    public static BiometricHelper getInstance() {
        if (instance == null) {
            instance = new BiometricHelper();
        }
        return instance;
    }

    /**
     * Callback methods run on the main thread through the main executor. Any check result other
     * than "none enrolled" on API 30 or higher goes straight to the prompt.
     */
    public void authenticate(final Context context, final AuthCallback callback) {
        BiometricManager biometricManager = BiometricManager.from(context);

        int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

        // No biometric or device credential enrolled yet: send the user to enrollment (the
        // enrollment screen exists from API 30)
        if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);

            enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                    BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            ((AppCompatActivity) context).startActivityForResult(enrollIntent, REQUEST_CODE_BIOMETRIC_ENROLL);
        }
        Executor executor = ContextCompat.getMainExecutor(context);

        final BiometricPrompt biometricPrompt = new BiometricPrompt((AppCompatActivity) context, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Errors such as cancellation or lockout end the prompt; the platform's code and
                // message are passed on unchanged.
                callback.onError(errorCode, errString);

            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Called for each rejected biometric while the prompt stays open, so the callback
                // can get several onError(101, "Failed") calls before a final success or error.
                callback.onError(101, "Failed");
            }


            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                callback.onSuccess();
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getResources().getString(R.string.title_biometric_prompt))
                .setDescription(context.getResources().getString(R.string.desc_biometric_prompt))
                .setConfirmationRequired(true)
                // no negative button: the device credential is the fallback
                .setDeviceCredentialAllowed(true)
                .build();
        biometricPrompt.authenticate(promptInfo);
    }
}
