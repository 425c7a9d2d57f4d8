/*
 * Static text helpers: contains and lastIndexOf forward to String, while trimChar and trim move a
 * start and an end index inward until they reach a character to keep.
 */
package unnamed;

import java.text.Normalizer;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }

    public static int lastIndexOf(String text, char c) {
        return text.lastIndexOf(c);
    }

    // Unicode NFC.
    public static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    // The first n characters, or the whole text when it is shorter.
    public static String take(String text, int n) {
        // Math.min caps n at the length, so take("abc", 5) gives "abc", but a negative n makes
        // substring throw.
        return text.substring(0, Math.min(n, text.length()));
    }

    // Strips c at both ends.
    public static String trimChar(String text, char c) {
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) == c) {
            start++;
        }
        // This loop stops at start, so a text made only of c, such as "xxx", ends with start 3 and
        // end 3 and gives an empty string.
        while (end > start && text.charAt(end - 1) == c) {
            end--;
        }
        return text.substring(start, end);
    }

    // Strips whitespace at both ends.
    public static CharSequence trim(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }
}
