/*
 * Concatenates the given strings, each lowercased with Locale.ROOT so the result does not vary
 * with the device locale; no inputs yields an empty string.
 */
package app.text;

import java.util.Locale;

public class LowercaseJoiner {

    public String joinLowercase(String... inputs) {
        StringBuilder joinedString = new StringBuilder();
        for (String input : inputs) {
            joinedString.append(input.toLowerCase(Locale.ROOT));
        }
        return joinedString.toString();
    }
}
