package unnamed;

import java.util.concurrent.CancellationException;

// The caller's job, found in a context under CoroutineKeys.jobKey.
public interface Job {
    boolean isActive();

    CancellationException getCancellationException();

    ReceiveChannel invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, ChannelFactory handler);
}
