/*
 * Lowers both sides with Locale.ROOT so a case-free match does not vary by device locale. isBlank
 * and trim drop only chars up to U+0020, as String.trim does. removePrefix returns the text
 * unchanged when the prefix is absent.
 */
package text;

public abstract class StringUtils {
    public static boolean contains(String text, String part, boolean ignoreCase) {
        if (!ignoreCase) {
            return text.contains(part);
        }
        return text.toLowerCase(java.util.Locale.ROOT).contains(part.toLowerCase(java.util.Locale.ROOT));
    }

    public static boolean isBlank(String text) {
        return text.trim().isEmpty();
    }

    public static CharSequence trim(String text) {
        return text.trim();
    }

    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }
}
