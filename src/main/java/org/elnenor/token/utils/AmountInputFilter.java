/*
 * Android calls filter before each edit of the field. The would-be text is rebuilt from the kept
 * prefix, the inserted span and the kept suffix, then checked against the amount pattern, so the
 * edit is kept or dropped whole.
 */
package org.elnenor.token.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps an amount field to digits with at most one "." and at most two digits after it. An edit
 * that would break this is refused (the text stays as it was).
 */
public class AmountInputFilter implements InputFilter {

    private static final Pattern AMOUNT = Pattern.compile("^\\d*(\\.\\d{0,2})?$");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (AMOUNT.matcher(result).matches()) {
            // Returning null keeps the edit exactly as typed.
            return null;
        }
        return "";
    }
}
