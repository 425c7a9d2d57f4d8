package unnamed;

// A suspended computation that the caller hands in: resuming it delivers a value or a
// FailureResult.
public interface Continuation {
    void resumeWith(Object result);
}
