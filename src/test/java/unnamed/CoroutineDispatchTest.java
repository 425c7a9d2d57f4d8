/*
 * Exercises how continuations are resumed. CoroutineHelpers.intercepted wraps a Recorder, and
 * FontLoader's resume functions then either run it on the calling thread through the thread-local
 * event loop or hand a task to the context's dispatcher. A job that is no longer active turns a
 * resume into its cancellation. startCoroutineChecked and handleCoroutineException are checked for
 * how they report failures. Contexts are plain maps looked up by key, and every Recorder writes
 * into the shared results list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

public class CoroutineDispatchTest {
    /**
     * Every Recorder appends its resume value here. JUnit makes a new test instance per test, so
     * each test starts with an empty list.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Holds the tasks a dispatching dispatcher received, in order. A test runs them by hand to
     * deliver the resume.
     */
    private final List<Runnable> dispatched = new ArrayList<>();

    /**
     * Never asks for dispatch, so resumes through it run on the calling thread.
     */
    private final CoroutineDispatcher direct = dispatcher(false);

    private CoroutineDispatcher dispatcher(boolean needed) {
        return new CoroutineDispatcher() {
            @Override
            public boolean isDispatchNeeded() {
                return needed;
            }

            @Override
            public void dispatch(CoroutineContext context, Runnable block) {
                dispatched.add(block);
            }
        };
    }

    /**
     * Builds a context from alternating keys and values, and any key not given looks up as null.
     * It expects an even count, because a lone last key would make keysAndValues[i + 1] go out of
     * bounds.
     */
    private static CoroutineContext context(Object... keysAndValues) {
        Map<Object, Object> elements = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            elements.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The context is a method reference to the map's get, so CoroutineContext has a single
        // abstract lookup by key.
        return elements::get;
    }

    // Records what it is resumed with.
    private class Recorder extends BaseContinuation implements SuspendFunction {
        Recorder(CoroutineContext context) {
            super(context);
        }

        @Override
        public void resumeWith(Object result) {
            results.add(result);
        }
    }

    @Test
    public void resumesDirectlyAndRunsAResumeQueuedMeanwhileBeforeReturning() {
        CoroutineContext context = context(CoroutineKeys.dispatcherKey, direct);
        // The inner Recorder is wrapped first, and its resume is started from inside the outer
        // one's resumeWith.
        Continuation inner = CoroutineHelpers.intercepted(new Recorder(context));
        Continuation outer = CoroutineHelpers.intercepted(new Recorder(context) {
            @Override
            public void resumeWith(Object result) {
                // Inner is resumed while outer is still running. The expected order puts "outer"
                // first, so this resume is queued and runs after outer's body but before the outer
                // resumeWithValue returns.
                FontLoader.resumeWithValue(inner, "inner");
                super.resumeWith(result);
            }
        });
        FontLoader.resumeWithValue(outer, "outer");
        assertEquals(List.of("outer", "inner"), results);
        // The use count is back to zero, so the nested direct resumes released the event loop they
        // took.
        assertEquals(0, ThreadLocalEventLoop.getEventLoop().useCount);
    }

    @Test
    public void aDispatcherThatNeedsDispatchGetsTheTaskAndRunningItDelivers() {
        // With a dispatcher that needs dispatch, resumeWithValue only queues a task and nothing is
        // recorded until that task runs.
        Continuation continuation = CoroutineHelpers.intercepted(new Recorder(context(CoroutineKeys.dispatcherKey, dispatcher(true))));
        IllegalStateException failure = new IllegalStateException("failed");
        FontLoader.resumeWithValue(continuation, 42);
        assertTrue(results.isEmpty());
        dispatched.get(0).run();
        // dispatchResumeWith takes a finished result object, and a FailureResult reaches
        // resumeWith still wrapped.
        FontLoader.dispatchResumeWith(continuation, new FailureResult(failure));
        dispatched.get(1).run();
        // Results arrive as given: 42 unchanged, then the failure inside its FailureResult.
        assertEquals(42, results.get(0));
        assertSame(failure, ((FailureResult) results.get(1)).exception);
    }

    @Test
    public void aCancelledJobTurnsTheResumeIntoItsCancellation() {
        CancellationException cancellation = new CancellationException("cancelled");
        // A job that reports itself inactive. Only isActive and getCancellationException bear on
        // this test.
        Job job = new Job() {
            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public CancellationException getCancellationException() {
                return cancellation;
            }

            @Override
            public ReceiveChannel invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, ChannelFactory handler) {
                return null;
            }
        };
        // The job is found under jobKey. Because it is inactive, the Recorder gets a FailureResult
        // carrying the job's cancellation instead of "value".
        FontLoader.resumeWithValue(CoroutineHelpers.intercepted(
                new Recorder(context(CoroutineKeys.dispatcherKey, direct, CoroutineKeys.jobKey, job))), "value");
        assertSame(cancellation, ((FailureResult) results.get(0)).exception);
    }

    @Test
    public void startCoroutineCheckedRunsTheBodyOrReportsAndRethrowsItsFailure() {
        CoroutineContext context = context(CoroutineKeys.dispatcherKey, direct);
        Recorder completion = new Recorder(context);
        // Overriding create makes the body startable, and one Recorder then receives
        // UnitValue.INSTANCE.
        FontLoader.startCoroutineChecked(new Recorder(context) {
            @Override
            public Continuation create(Continuation completion, Continuation continuation) {
                return new Recorder(context);
            }
        }, completion, completion);
        assertEquals(List.of(UnitValue.INSTANCE), results);

        try {
            // A plain Recorder keeps the inherited create, which this call shows failing with
            // UnsupportedOperationException.
            FontLoader.startCoroutineChecked(new Recorder(context), completion, completion);
            fail();
        } catch (UnsupportedOperationException e) {
            // The exception that was rethrown is the same object that was passed to the completion
            // as a FailureResult.
            assertSame(e, ((FailureResult) results.get(1)).exception);
        }
    }

    @Test
    public void exceptionsReachTheHandlerOrWrappedTheThreadsHandler() {
        Exception original = new Exception("original");
        // A handler found under exceptionHandlerKey receives the exception directly.
        FontLoader.handleCoroutineException(context(CoroutineKeys.exceptionHandlerKey,
                (CoroutineExceptionHandler) results::add), original);
        assertEquals(List.of(original), results);

        RuntimeException handlerFailure = new RuntimeException("handler failed");
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        // The handler is swapped for a recording one so the fallback can be seen, and restored in
        // finally so the thread keeps its old handler afterwards.
        thread.setUncaughtExceptionHandler((t, e) -> results.add(e));
        try {
            FontLoader.handleCoroutineException(context(CoroutineKeys.exceptionHandlerKey,
                    (CoroutineExceptionHandler) e -> {
                        throw handlerFailure;
                    }), original);
        } finally {
            thread.setUncaughtExceptionHandler(previous);
        }
        // When the context's handler throws, the thread's handler gets a new throwable. Its cause
        // is the handler's failure, and it carries the original exception as suppressed.
        Throwable wrapped = (Throwable) results.get(1);
        assertSame(handlerFailure, wrapped.getCause());
        assertSame(original, wrapped.getSuppressed()[0]);
    }
}
