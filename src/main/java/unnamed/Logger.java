/*
 * Holds two helpers that always throw, an IllegalStateException or an IllegalArgumentException
 * with the given message, and never return normally.
 */
package unnamed;

public final class Logger {
    private Logger() {
    }

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
