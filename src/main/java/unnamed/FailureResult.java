package unnamed;

// A failed result handed to Continuation.resumeWith.
public final class FailureResult {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
