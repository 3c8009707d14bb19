package app.continuation;

import contexts.ExecutionContext;

/**
 * Where a task's result goes once it is done; the result is the value, or a coroutines.Failure.
 */
public interface Continuation {
    ExecutionContext getContext();

    void resumeWith(Object result);
}
