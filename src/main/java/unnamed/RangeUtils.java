/*
 * Clamps value into [min, max]: coerceIn(15, 0, 10) is 10 and coerceIn(-3, 0, 10) is 0.
 */
package unnamed;

public final class RangeUtils {
    private RangeUtils() {
    }

    public static int coerceIn(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
