package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

// A task's state: the value or ResultFailure that it delivers when it runs.
public abstract class CoroutineState {
    public static final AtomicReferenceFieldUpdater<CoroutineState, Object> stateField =
            AtomicReferenceFieldUpdater.newUpdater(CoroutineState.class, Object.class, "state");

    public volatile Object state = FontLoader.undefinedState;

    public Throwable getExceptionalResult(Object state) {
        return state instanceof ResultFailure ? ((ResultFailure) state).cause : null;
    }

    public Object getSuccessfulResult(Object state) {
        return state;
    }
}
