package app.binary;

/**
 * String helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /** True when both are null or both hold the same text. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for null and "", and with trim also for a text of blanks only. */
    public static boolean isNullOrEmpty(String s, boolean trim) {
        return s == null || (trim ? s.trim() : s).isEmpty();
    }
}
