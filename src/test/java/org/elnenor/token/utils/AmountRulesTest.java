/*
 * Calls the amount utilities directly under Robolectric, with no TestDevice set-up and no started
 * activity. The filter gets a fresh object per call, while AppUtils is reached through getInstance
 * and TokenUtils through a static method.
 */
package org.elnenor.token.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableStringBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.elnenor.token.utils.model.Token;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Money rules of the shared layer: amount input, splitting into denominations, rounding change and
 * picking wallet tokens for an amount.
 */
@RunWith(RobolectricTestRunner.class)
public class AmountRulesTest {

    /**
     * Simulates typing at the end of the field's current text. As with Android's InputFilter, null
     * means the typed text is accepted unchanged and an empty string means it is rejected.
     */
    private static CharSequence type(String typed, String current) {
        return new AmountInputFilter().filter(typed, 0, typed.length(),
                new SpannableStringBuilder(current), current.length(), current.length());
    }

    @Test
    public void amountFieldTakesDigitsAndAtMostTwoDecimals() {
        // "12.3" plus "5" gives 12.35, still two decimals, so it is accepted. "12.34" plus "5"
        // would give three decimals and is refused, as are a second point and a letter.
        assertNull(type("5", "12.3"));
        assertNull(type(".", "12"));
        assertEquals("", type("5", "12.34"));
        assertEquals("", type(".", "1.2"));
        assertEquals("", type("a", "12"));
    }

    @Test
    public void amountSplitsGreedilyAndChangeRoundsToHalves() {
        List<Token> split = AppUtils.getInstance().splitAmountIntoTokens(2685.5);
        // Counts are compared index by index, so the order and length (at least ten) of the
        // split's list are part of what is tested.
        int[] expected = {1, 1, 1, 1, 1, 1, 1, 0, 0, 1};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("count of " + split.get(i).getValue(), expected[i], split.get(i).getCount());
        }
        // Change goes to the nearest half: 10.2 down to 10.0, 10.3 up to 10.5, and 10.8 up to
        // 11.0.
        assertEquals(10.0, AppUtils.getInstance().roundChange(10.2), 0);
        assertEquals(10.5, AppUtils.getInstance().roundChange(10.3), 0);
        assertEquals(11.0, AppUtils.getInstance().roundChange(10.8), 0);
    }

    @Test
    public void amountsKeepTheDecimalPointInACommaLocale() {
        Locale device = Locale.getDefault();
        // The German locale would write 12,50, but the test expects a point, so the formatting
        // must not follow the default locale. The finally restores the JVM-wide default for later
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(10.26, AppUtils.getInstance().roundTwoDecimals(10.256), 0);
            assertEquals("12.50", AppUtils.getInstance().formatTwoDecimals(12.5));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void walletTokensAreChosenToCoverTheAmountWithLittleChange() {
        HashMap<Double, Integer> wallet = new HashMap<>();
        wallet.put(500.0, 2);
        wallet.put(20.0, 1);
        wallet.put(5.0, 3);
        HashMap<Double, Integer> exact = new HashMap<>();
        exact.put(500.0, 1);
        exact.put(20.0, 1);
        exact.put(5.0, 2);
        // 530 is met exactly as 500 + 20 + 5 + 5, which leaves one 5 in the wallet.
        assertEquals(exact, TokenUtils.selectTokens(wallet, 530));

        HashMap<Double, Integer> withChange = new HashMap<>();
        withChange.put(500.0, 2);
        // 980 cannot be met exactly: one 500 plus everything else is only 535, and two 500s
        // already make 1000. The expected pick is two 500s, 20 over.
        assertEquals(withChange, TokenUtils.selectTokens(wallet, 980));
    }
}
