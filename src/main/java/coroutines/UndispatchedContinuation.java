package coroutines;

import app.continuation.Continuation;

import contexts.ExecutionContext;

import scopes.ScopedCoroutine;

/**
 * A block run on the caller's thread, in a context with the caller's dispatcher.
 */
public final class UndispatchedContinuation extends ScopedCoroutine {
    public UndispatchedContinuation(ExecutionContext context, Continuation caller) {
        super(context, caller);
    }
}
