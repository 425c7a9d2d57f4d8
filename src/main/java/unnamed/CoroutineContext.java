package unnamed;

// The caller's coroutine context: its elements by key (CoroutineKeys).
public interface CoroutineContext {
    Object get(Object key);
}
