/*
 * Gives each thread its own EventLoop, created on that thread's first getEventLoop call.
 */
package unnamed;

public final class ThreadLocalEventLoop {
    private static final ThreadLocal<EventLoop> loops = ThreadLocal.withInitial(EventLoop::new);

    private ThreadLocalEventLoop() {
    }

    public static EventLoop getEventLoop() {
        return loops.get();
    }
}
