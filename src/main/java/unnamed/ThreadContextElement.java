package unnamed;

// A context element that puts thread state in place while a continuation runs on a thread and
// takes it away afterwards.
public interface ThreadContextElement {
    // Puts this element's state on the current thread; answers the state it replaced.
    Object updateThreadContext(CoroutineContext context);

    void restoreThreadContext(CoroutineContext context, Object oldState);

    // True when the caller is to restore the thread state now, false when the element does.
    boolean clearThreadContext();
}
