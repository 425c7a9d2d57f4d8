package unnamed;

// An object to lock on.
public final class DefaultLock {
}
