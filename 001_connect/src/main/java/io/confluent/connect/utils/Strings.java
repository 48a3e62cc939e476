package io.confluent.connect.utils;

import java.util.Locale;

public class Strings {

    /**
     * <p>Checks if a String is whitespace, empty ("") or null.
     *
     * <pre>
     * Strings.isNullOrEmpty(null)      = true
     * Strings.isNullOrEmpty("")        = true
     * Strings.isNullOrEmpty(" ")       = true
     * Strings.isNullOrEmpty("bob")     = false
     * Strings.isNullOrEmpty("  bob  ") = false
     * </pre>
     *
     * @param str  the String to check, may be null
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * The opposite of {@link #isNullOrEmpty(String)}: a String with at least one non-whitespace
     * character.
     */
    public static boolean isNotEmpty(String str) {
        return !isNullOrEmpty(str);
    }

    /**
     * Checks if a String is null, empty ("") or whitespace only.
     */
    public static boolean isNullOrBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isNullOrBlank(str);
    }

    /**
     * Upper case in a locale-independent way; null stays null.
     */
    public static String toUpperCase(String str) {
        return str != null ? str.toUpperCase(Locale.ROOT) : null;
    }

    @SafeVarargs
    public static <T> String join(CharSequence delim, T... values) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (T value : values) {
            // The delimiter goes only between values, so join(",", 1, null) gives "1,null" and no
            // values gives "".
            if (first) first = false;
            else sb.append(delim);

            if (value != null)
                sb.append(value.toString());
            else sb.append("null");
        }

        return sb.toString();
    }

    public static String repeat(CharSequence toRepeat, int count) {
        StringBuilder sb = new StringBuilder();

        // A zero or negative count yields an empty string; the guard also keeps the != loop from
        // running past a negative count.
        if (count > 0) {
            for (int i = 0; i != count; ++i) {
                sb.append(toRepeat);
            }
        }

        return sb.toString();
    }

    /**
     * Safely parse an integer from a string.
     * If parsing fails, returns null.
     * @param str the string to parse, may be null
     * @return An integer if parsing succeeded, or null on failure.
     */
    public static Integer parseInt(String str) {
        if (str != null) {
            try {
                Long value = Long.parseLong(str); // Long is more generic and can capture both small and large values.

                // This is a naive test. If the value overflows, the cast to (int) will discard all the upper bits,
                // including the sign bit, and the comparison will fail.  It's fast, though, and is good enough for our purpose.
                if (value.intValue() == value.longValue()) {
                    // For example, "2147483648" parses as a long, but its intValue is -2147483648,
                    // so it falls through to null.
                    return (value.intValue());
                }
            }
            catch (NumberFormatException ignored) { }
        }

        // Returns null for null input, text Long.parseLong rejects (including surrounding spaces,
        // since nothing is trimmed), or values outside int range.
        return null;
    }
}
