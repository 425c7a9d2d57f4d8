package unnamed;

// The caller's dispatcher, found in a context under CoroutineKeys.dispatcherKey.
public interface CoroutineDispatcher {
    boolean isDispatchNeeded();

    void dispatch(CoroutineContext context, Runnable block);
}
