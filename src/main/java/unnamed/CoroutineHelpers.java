package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class CoroutineHelpers {
    private CoroutineHelpers() {
    }

    // The continuation resumed through its context's dispatcher; without one, as it is.
    public static Continuation intercepted(Continuation continuation) {
        if (continuation instanceof CoroutineContextHolder) {
            CoroutineContextHolder holder = (CoroutineContextHolder) continuation;
            CoroutineDispatcher dispatcher = (CoroutineDispatcher) holder.getContext().get(CoroutineKeys.dispatcherKey);
            if (dispatcher != null) {
                return new DispatchedContinuation(dispatcher, holder);
            }
        }
        return continuation;
    }

    // The element that takes part in restoring the thread state after an undispatched resume.
    public static ThreadContextElement updateUndispatchedCompletion(CoroutineContextHolder delegate,
            CoroutineContext context, Object oldValue) {
        return (ThreadContextElement) context.get(CoroutineKeys.threadContextKey);
    }

    // Exactly n bytes, or IOException.
    public static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] bytes = in.readNBytes(n);
        if (bytes.length != n) {
            throw new EOFException("Expected " + n + " bytes, got " + bytes.length);
        }
        return bytes;
    }
}
