/*
 * Stateless helpers on one shared instance. The three screen hooks all reduce to hideKeyboard.
 * show routes a one-button popup through AppUtils.showPopup and forwards its callbacks to the
 * caller's listener. formatLabel builds the styled label text.
 */
package org.elnenor.token.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.elnenor.token.R;

/**
 * Per-screen chores: the keyboard between screens, result dialogs and label text.
 */
public class ScreenManager {

    private static ScreenManager instance;

    private ScreenManager() {
    }

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    /**
     * Two-button dialog callback: onConfirm for the positive button, onCancel for the other one.
     */
    public interface DialogActionListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Runs before every navigation (AppUtils.navigateToFragment): a keyboard left open by the old
     * screen is closed.
     */
    public void prepareScreen(Context context) {
        hideKeyboard(context);
    }

    // After input is done on the current screen (for example once a QR code is shown)
    public void applyScreenSettings(Context context) {
        hideKeyboard(context);
    }

    // After a bank is picked the search field no longer needs the keyboard
    public void notifyBankChanged(Context context) {
        hideKeyboard(context);
    }

    public void hideKeyboard(Context context) {
        // Only an Activity has a window and a current focus to take the keyboard from, so any
        // other context is ignored.
        if (!(context instanceof Activity)) {
            return;
        }
        try {
            Activity activity = (Activity) context;
            View focused = activity.getCurrentFocus();
            if (focused == null) {
                // With nothing focused, the decor view's token still names the window, so the
                // keyboard can be hidden anyway.
                focused = activity.getWindow().getDecorView();
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && focused != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        } catch (Exception e) {
            // Failures are only logged and never reach the caller.
            AppLogger.getInstance().logException(e);
        }
    }

    /**
     * Result dialog: icon, title and subtitle with one OK button, which calls onConfirm. It is not
     * cancelable, so the result is always acknowledged through onConfirm.
     */
    public void show(Context context, Drawable icon, String title, String subtitle, final DialogActionListener listener) {
        String ok = context.getResources().getString(R.string.button_ok);
        AppUtils.getInstance().showPopup(context, icon, title, subtitle, ok, null, false, new AppUtils.DialogCallback() {
            @Override
            public void onCancel() {
                // Both callbacks check the listener, so passing null just shows the popup with no
                // follow-up.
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
        });
    }

    /**
     * "label value" with the label in bold. An empty label gives just the value.
     */
    public static CharSequence formatLabel(String label, String value) {
        // A null value is shown as empty text, so the result never contains "null".
        String text = value != null ? value : "";
        if (TextUtils.isEmpty(label)) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(label);
        // EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to text inserted at either edge of the
        // label.
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Example: label "Amount:" and value "500" give "Amount: 500", with only "Amount:" in
        // bold.
        builder.append(" ").append(text);
        return builder;
    }
}
