/*
 * Plays the user at the credential entry dialog that CLServices.getCredential shows. Every entry
 * point first runs the main looper until the latest Robolectric dialog is showing and contains a
 * view tagged CLServices.TAG_OK. Fields are then found by tags built from TAG_INPUT_PREFIX plus a
 * sub type, and text is typed into them. Finally a tagged button is clicked and the looper is
 * idled, so the result callback runs before the method returns.
 */
package org.elnenor.token.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.elnenor.upi.security.services.CLServices;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Drives the CL stand-in's credential entry dialog (CLServices.getCredential): finds its fields by
 * tag, types, and presses OK or Cancel, as the user would.
 */
public final class CredentialEntry {

    private CredentialEntry() {
    }

    /** The entry dialog on screen now, or null. */
    public static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is examined, so an older entry dialog still open beneath it
        // is not found.
        if (dialog == null || !dialog.isShowing() || dialog.getWindow() == null) {
            return null;
        }
        // The OK-tag check tells the entry dialog apart from other dialogs, such as bottom sheets.
        return dialog.getWindow().getDecorView().findViewWithTag(CLServices.TAG_OK) != null ? dialog : null;
    }

    /** Runs the main looper until the entry dialog shows. */
    public static Dialog await(Duration timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = showing();
            if (dialog != null) {
                return dialog;
            }
            // This is checked after looking, so a dialog that appears during the last idle still
            // counts.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The credential entry dialog did not show within " + timeout);
            }
            // Unlike the biometric wait, this loop never advances the looper clock; it only runs
            // work that is already due.
            Thread.sleep(50);
        }
    }

    /** The field of a credential sub type (TPIN, NTPIN, OTP, DEBITCARD, AADHAR), or null. */
    public static EditText field(Dialog dialog, String subType) {
        View view = dialog.getWindow().getDecorView().findViewWithTag(CLServices.TAG_INPUT_PREFIX + subType);
        // A tagged view that is not an EditText also gives null.
        return view instanceof EditText ? (EditText) view : null;
    }

    /**
     * Types the values (pairs of sub type and text, e.g. "TPIN", "123456"; the repeat field of a new
     * PIN gets the same text) into the showing dialog and presses OK.
     */
    public static void enter(Duration timeout, String... subTypeAndText) throws InterruptedException {
        Dialog dialog = await(timeout);
        // Pairs are walked two at a time, and an odd trailing element is skipped. For example,
        // ("TPIN", "1", "NTPIN") types only the TPIN field.
        for (int i = 0; i + 1 < subTypeAndText.length; i += 2) {
            String subType = subTypeAndText[i];
            String text = subTypeAndText[i + 1];
            EditText field = field(dialog, subType);
            if (field == null) {
                throw new AssertionError("The dialog has no field for " + subType);
            }
            field.setText(text);
            // The repeat field's tag is the sub type plus TAG_CONFIRM_SUFFIX. It is filled only
            // when it exists, so sub types without one need no special case.
            EditText confirm = field(dialog, subType + CLServices.TAG_CONFIRM_SUFFIX);
            if (confirm != null) {
                confirm.setText(text);
            }
        }
        press(dialog, CLServices.TAG_OK);
    }

    /** Enters the wallet PIN (TPIN) and presses OK. */
    public static void enterPin(String pin) throws InterruptedException {
        enter(Duration.ofSeconds(10), "TPIN", pin);
    }

    /** Presses Cancel on the showing dialog. */
    public static void cancel() throws InterruptedException {
        press(await(Duration.ofSeconds(10)), CLServices.TAG_CANCEL);
    }

    private static void press(Dialog dialog, String tag) {
        View button = dialog.getWindow().getDecorView().findViewWithTag(tag);
        button.performClick();
        // Idling after the click lets the dialog deliver its result to the caller's callback
        // before press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
