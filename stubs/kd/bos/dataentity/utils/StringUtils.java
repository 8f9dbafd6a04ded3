/* Stand-in for the host platform: the platform's string helpers (plain working replacement, see README). */
package kd.bos.dataentity.utils;

/**
 * Null-safe string checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True when the value is null or its text, trimmed, is empty; any object is accepted. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** Opposite of {@link #isBlank(Object)}. */
    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    /** True when the string is null or has length 0. */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Opposite of {@link #isEmpty(String)}. */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Null-safe equality; two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Joins the values with the separator; a null element is written as the empty string. */
    public static String join(Object[] values, String separator) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (values[i] != null) {
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }
}
