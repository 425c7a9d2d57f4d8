package unnamed;

// A thread's event loop for continuations that run without dispatch: useCount counts the
// unconfined runs in its high 32 bits, and unconfinedQueue holds what they queue meanwhile.
public final class EventLoop {
    public long useCount;
    public ArrayQueue unconfinedQueue;

    private static long delta(boolean unconfined) {
        return unconfined ? 4294967296L : 1L;
    }

    public void incrementUseCount(boolean unconfined) {
        useCount += delta(unconfined);
    }

    public void decrementUseCount(boolean unconfined) {
        useCount -= delta(unconfined);
    }

    // Runs the first queued task; false when there was none.
    public boolean processUnconfinedEvent() {
        Runnable task = unconfinedQueue == null ? null : unconfinedQueue.pollFirst();
        if (task == null) {
            return false;
        }
        task.run();
        return true;
    }
}
