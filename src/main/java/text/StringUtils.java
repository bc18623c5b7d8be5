/*
 * Null-tolerant emptiness checks; isBlank goes through toString().trim(), so a sequence of only
 * characters up to U+0020 counts as blank.
 */
package text;

public class StringUtils {

    /** null or no characters. */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** null, empty or white space only. */
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }
}
