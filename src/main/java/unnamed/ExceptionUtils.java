/*
 * Exception helpers that attach a suppressed exception or hand one to the current thread's
 * uncaught-exception handler.
 */
package unnamed;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static void addSuppressed(Throwable exception, Throwable suppressed) {
        // Throwable.addSuppressed throws when an exception would suppress itself, so that case is
        // skipped.
        if (exception != suppressed) {
            exception.addSuppressed(suppressed);
        }
    }

    // Hands the exception to the current thread's uncaught-exception handler.
    public static void handleUncaughtException(CoroutineContext context, Throwable exception) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
