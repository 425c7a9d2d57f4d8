package unnamed;

// The caller's suspend function; FontLoader.startCoroutineChecked runs one that is a
// CoroutineContextHolder.
public interface SuspendFunction {
}
