package unnamed;

// A continuation that carries a fixed context; the caller says what resuming it does.
public abstract class BaseContinuation extends CoroutineContextHolder {
    public final CoroutineContext context;

    public BaseContinuation(CoroutineContext context) {
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }
}
