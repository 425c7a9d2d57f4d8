package unnamed;

// A continuation with its context. A suspend function that is one makes the coroutine that
// runs it with create.
public abstract class CoroutineContextHolder implements Continuation {
    public abstract CoroutineContext getContext();

    public Continuation create(Continuation completion, Continuation continuation) {
        throw new UnsupportedOperationException("create is not overridden by " + getClass().getName());
    }
}
