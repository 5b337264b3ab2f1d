/*
 * Wraps AppUtils.showPopup so that every dialog records itself as the one shown last and maps the
 * popup's onConfirm and onCancel onto one of two listener types.
 * ScreenManager.DialogActionListener receives onConfirm and onCancel directly. ActionListener
 * receives onSuccess on confirm and onFailure on cancel through toCallback. getInstance returns a
 * fresh object on each call, and any instance works the same because the only state is the static
 * currentDialog.
 */
package org.elnenor.token.onboarding;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import app.network.request.ActionListener;

import org.elnenor.token.R;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.ScreenManager;

/**
 * All app dialogs, built on AppUtils.showPopup (layout popup_ok_cancel_title_sub_message). Callers
 * use these kinds of dialog:
 * <ul>
 * <li>one-button alert: showAlert;</li>
 * <li>alert whose OK runs DialogActionListener.onConfirm: showAlertWithAction, showActionDialog;</li>
 * <li>two-button question (positive → onSuccess, negative → onFailure, negative hidden when null):
 * showConfirm, and showActionDialog with an icon;</li>
 * <li>icon dialog with one button (→ onSuccess): showIconDialog.</li>
 * </ul>
 * An empty or null title or message hides that line. The dialog shown last is held statically, so
 * dismissAlert on any instance closes it.
 */
public class AlertDialogHelper {

    /**
     * Shared by all instances and overwritten by every show, so dismissAlert always acts on the
     * most recently shown dialog only.
     */
    private static Dialog currentDialog;

    public AlertDialogHelper() {
    }

    public static AlertDialogHelper getInstance() {
        return new AlertDialogHelper();
    }

    // ---- one-button alert ----

    public void showAlert(Context context, String title, String message) {
        // Passes true for cancelable and a null callback, so back or an outside tap also closes
        // this alert and no listener is told about any outcome.
        String ok = context.getResources().getString(R.string.button_ok);
        track(AppUtils.getInstance().showPopup(context, title, message, ok, null, true, null));
    }

    // ---- alert with an action on OK ----

    /**
     * Only OK closes it (not back or an outside tap), so the caller's onConfirm always runs.
     */
    public void showAlertWithAction(Context context, String title, String message, final ScreenManager.DialogActionListener listener) {
        String ok = context.getResources().getString(R.string.button_ok);
        // Passes false for cancelable, which is what keeps back and outside taps from closing this
        // dialog.
        track(AppUtils.getInstance().showPopup(context, title, message, ok, null, false, new AppUtils.DialogCallback() {
            @Override
            public void onCancel() {
                // A null listener is allowed; both callbacks then do nothing.
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        }));
    }

    /**
     * Behaves exactly like showAlertWithAction. The overload below that takes a Drawable is a
     * different, two-button dialog.
     */
    public void showActionDialog(Context context, String title, String message, ScreenManager.DialogActionListener listener) {
        showAlertWithAction(context, title, message, listener);
    }

    // ---- two-button question ----

    public void showConfirm(Context context, String positiveText, String negativeText, String message, boolean isCancelable, ActionListener listener) {
        // Uses showPopup's longer overload with null icon and null title, so only the message and
        // the buttons show. isCancelable decides whether back or an outside tap can close the
        // dialog.
        track(AppUtils.getInstance().showPopup(context, null, null, message, positiveText, negativeText, isCancelable, toCallback(listener)));
    }

    /**
     * Icon, title and message with a positive and an optional (null = hidden) negative button.
     */
    public void showActionDialog(Context context, Drawable icon, String title, String message, String negativeText, String positiveText, ActionListener listener) {
        // This method takes negativeText before positiveText, and the two are swapped when passed
        // on, so callers must follow this method's order and not showPopup's.
        track(AppUtils.getInstance().showPopup(context, icon, title, message, positiveText, negativeText, false, toCallback(listener)));
    }

    // ---- icon dialog ----

    public void showIconDialog(Context context, Drawable icon, String title, String message, String buttonText, ActionListener listener) {
        // A null negative text leaves a single button, which reports onSuccess.
        track(AppUtils.getInstance().showPopup(context, icon, title, message, buttonText, null, false, toCallback(listener)));
    }

    // Closes the dialog shown last, if it is still showing
    public void dismissAlert() {
        // Any exception from isShowing or dismiss is logged and swallowed, so callers need no
        // error handling.
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
        // Cleared even when dismiss threw, so a second call does nothing.
        currentDialog = null;
    }

    /**
     * Stores whatever showPopup returned; a null result just makes a later dismissAlert do
     * nothing.
     */
    private static void track(Dialog dialog) {
        currentDialog = dialog;
    }

    /**
     * Maps a confirm to onSuccess and a cancel to onFailure; a null listener turns both into
     * no-ops.
     */
    private static AppUtils.DialogCallback toCallback(final ActionListener listener) {
        return new AppUtils.DialogCallback() {
            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
    }
}
