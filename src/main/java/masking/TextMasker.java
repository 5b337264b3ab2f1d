/*
 * Static-only helper; the private constructor prevents instances.
 */
package masking;

/**
 * Masks text by padding its visible part on the left with a fill to a given length.
 */
public class TextMasker {

    private TextMasker() {
    }

    /**
     * visible padded on the left with fill up to length characters: ("1234", 10, "X") gives
     * "XXXXXX1234". A visible part already that long is returned as it is.
     */
    public static String mask(String visible, int length, String fill) {
        String text = visible != null ? visible : "";
        if (fill == null || fill.isEmpty() || text.length() >= length) {
            return text;
        }
        StringBuilder masked = new StringBuilder(length);
        // Whole fill strings are appended, so a longer fill can overshoot: ("12", 5, "ab") appends
        // "ab" twice and gives "abab12", six characters.
        while (masked.length() + text.length() < length) {
            masked.append(fill);
        }
        return masked.append(text).toString();
    }
}
