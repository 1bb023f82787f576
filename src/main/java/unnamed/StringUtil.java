package unnamed;

import java.util.List;
import java.util.Locale;

/**
 * Small string helpers.
 */
public final class StringUtil {

    public static final String LINE_SEPARATOR = "\n";

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** True when the string holds more than whitespace. */
    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }

    /** The string with its first letter in upper case, e.g. "tab" gives "Tab". */
    public static String capitalize(String s) {
        return isEmpty(s) ? s : s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }

    /** The strings one after the other; null ones are left out. */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /** The items with the separator between them, e.g. ["a", "b"] and "+" give "a+b". */
    public static String join(List<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(items.get(i));
        }
        return builder.toString();
    }

    /** A title for display: the text trimmed; "" for null. */
    public static String formatTitle(String s) {
        return s == null ? "" : s.trim();
    }

    /** True when the identifier is in the config's "audioExcludedLocations" list. */
    public static boolean isExcluded(String identifier) {
        Object list = AppConfig.getInstance().getValue("audioExcludedLocations");
        return identifier != null && list instanceof List && ((List<?>) list).contains(identifier);
    }
}
