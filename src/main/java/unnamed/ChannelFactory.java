package unnamed;

// The caller's completion handler, handed on to Job.invokeOnCompletion.
public interface ChannelFactory {
}
