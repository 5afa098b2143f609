package kd.epm.epbs.common.util;

/**
 * Id conversions.
 */
public class IDUtils {

    /**
     * A number or numeric text as a Long; null stays null.
     */
    public static Long toLong(Object id) {
        if (id == null) {
            return null;
        }
        if (id instanceof Number) {
            // A fractional number is truncated: 3.9 becomes 3.
            return ((Number) id).longValue();
        }
        // Trimmed, so " 42 " gives 42; other text throws NumberFormatException.
        return Long.valueOf(id.toString().trim());
    }

    /**
     * Whether the id names a stored row: not null and above 0.
     */
    public static boolean isNotNull(Long id) {
        return id != null && id > 0;
    }
}
