package unnamed;

// The keys under which a CoroutineContext holds its elements.
public final class CoroutineKeys {
    public static final Object jobKey = Job.class;
    public static final Object exceptionHandlerKey = CoroutineExceptionHandler.class;
    public static final Object dispatcherKey = CoroutineDispatcher.class;
    public static final Object threadContextKey = ThreadContextElement.class;

    private CoroutineKeys() {
    }
}
