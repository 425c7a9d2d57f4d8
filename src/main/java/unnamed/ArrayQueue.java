package unnamed;

import java.util.ArrayDeque;

// The event loop's queue of unconfined tasks.
public final class ArrayQueue extends ArrayDeque<Runnable> {
}
