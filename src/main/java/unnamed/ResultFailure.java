package unnamed;

// A failed state kept by a CoroutineState.
public final class ResultFailure {
    public final Throwable cause;
    public final boolean handled;

    public ResultFailure(Throwable cause, boolean handled) {
        this.cause = cause;
        this.handled = handled;
    }
}
