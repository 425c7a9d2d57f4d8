package unnamed;

// What the caller's Job.invokeOnCompletion answers.
public interface ReceiveChannel {
}
