package unnamed;

// The caller's handler, found in a context under CoroutineKeys.exceptionHandlerKey.
public interface CoroutineExceptionHandler {
    void handleException(Throwable exception);
}
