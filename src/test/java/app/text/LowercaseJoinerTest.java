/*
 * Checks that LowercaseJoiner concatenates lowercased arguments without a separator, and that no
 * arguments give "", under a Turkish default locale.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class LowercaseJoinerTest {

    @Test
    public void joinsLowercasedInputsWithoutSeparatorInAnyLocale() {
        Locale before = Locale.getDefault();
        // Turkish lowercases "I" to a dotless ı, so lowercasing by the default locale would not
        // give "inr".
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals("walletinr", new LowercaseJoiner().joinLowercase("WALLET", "Inr"));
            assertEquals("", new LowercaseJoiner().joinLowercase());
        } finally {
            Locale.setDefault(before);
        }
    }
}
