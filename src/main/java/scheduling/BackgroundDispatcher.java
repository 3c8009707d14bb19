/*
 * A context element, stored under InterceptorKey, that hands blocks to its own cached thread pool.
 * AppUtils.startCancellable finds it by that key. The threads are daemon threads, so they never
 * keep the JVM alive.
 */
package scheduling;

import contexts.ContextElement;
import contexts.InterceptorKey;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs coroutines on a pool of daemon threads.
 */
public final class BackgroundDispatcher extends ContextElement {
    /**
     * The pool makes threads on demand and reuses idle ones. Every thread gets the same name,
     * edr-background.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "edr-background");
        thread.setDaemon(true);
        return thread;
    });

    public BackgroundDispatcher() {
        super(InterceptorKey.INSTANCE);
    }

    public final void dispatch(Runnable block) {
        executor.execute(block);
    }
}
