package scopes;

import app.continuation.Continuation;
import app.scope.CoroutineScope;

import contexts.ExecutionContext;

/**
 * Runs a block in a context of its own and resumes the caller's continuation with its result.
 */
public class ScopedCoroutine extends CoroutineScope implements Continuation {
    public final ExecutionContext context;
    public final Continuation caller;

    public ScopedCoroutine(ExecutionContext context, Continuation caller) {
        super(context);
        this.context = context;
        this.caller = caller;
    }

    @Override
    public final ExecutionContext getContext() {
        return context;
    }

    @Override
    public void resumeWith(Object result) {
        caller.resumeWith(result);
    }
}
