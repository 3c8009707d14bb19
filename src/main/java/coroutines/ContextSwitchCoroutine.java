package coroutines;

import app.continuation.Continuation;

import contexts.ExecutionContext;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import scopes.ScopedCoroutine;

/**
 * A block dispatched to another dispatcher. decision settles whether the block finished before
 * the caller suspended (2: the caller reads the state) or after (1: the caller is resumed).
 */
public final class ContextSwitchCoroutine extends ScopedCoroutine {
    public static final AtomicIntegerFieldUpdater<ContextSwitchCoroutine> DECISION =
            AtomicIntegerFieldUpdater.newUpdater(ContextSwitchCoroutine.class, "decision");
    public volatile int decision;
    private volatile Object state;

    public ContextSwitchCoroutine(ExecutionContext context, Continuation caller) {
        super(context, caller);
    }

    public final Object getState() {
        return state;
    }

    @Override
    public final void resumeWith(Object result) {
        state = result;
        if (!DECISION.compareAndSet(this, 0, 2)) {
            caller.resumeWith(result);
        }
    }
}
