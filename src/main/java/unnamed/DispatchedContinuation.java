package unnamed;

// A continuation resumed through its dispatcher: dispatching it keeps the state, and running it
// resumes the wrapped continuation with that state.
public final class DispatchedContinuation extends CoroutineState implements Continuation, Runnable {
    public final CoroutineDispatcher dispatcher;
    public final CoroutineContextHolder continuation;
    public final Object countOrElement;
    public int resumeMode;

    public DispatchedContinuation(CoroutineDispatcher dispatcher, CoroutineContextHolder continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
        this.countOrElement = continuation.getContext().get(CoroutineKeys.threadContextKey);
    }

    @Override
    public void resumeWith(Object result) {
        continuation.resumeWith(result);
    }

    @Override
    public void run() {
        try {
            FontLoader.resumeCoroutine(this, this, true);
        } catch (Throwable t) {
            handleFatalException(t, null);
        } finally {
            state = FontLoader.undefinedState;
        }
    }

    // The kept state is not delivered once its job is cancelled.
    public void cancelCompletedResult(Object takenState, Throwable cause) {
        stateField.compareAndSet(this, takenState, FontLoader.undefinedState);
    }

    // A failure of the dispatch machinery itself goes to the context's exception handling.
    public void handleFatalException(Throwable exception, Throwable finallyException) {
        if (exception == null && finallyException == null) {
            return;
        }
        Throwable cause = exception != null ? exception : finallyException;
        if (exception != null && finallyException != null) {
            ExceptionUtils.addSuppressed(exception, finallyException);
        }
        FontLoader.handleCoroutineException(continuation.getContext(),
                new IllegalStateException("Fatal exception while resuming " + continuation, cause));
    }
}
