/*
 * Drives one step of a task: resumeWith passes the incoming result to invokeSuspend. Unless that
 * step reports suspension, it hands its return value, or a Failure wrapping what it threw, to the
 * completion.
 */
package app.coroutines;

import app.continuation.Continuation;

import contexts.ExecutionContext;

import coroutines.Failure;

import markers.SuspendMarker;

/**
 * A task body that runs through invokeSuspend and hands its result on to its completion.
 */
public abstract class ContinuationBase implements Continuation {
    public final Continuation completion;
    public final ExecutionContext context;

    public ContinuationBase(Continuation completion) {
        this.completion = completion;
        // The context is read from the completion once, at construction; a null completion leaves
        // it null.
        this.context = completion != null ? completion.getContext() : null;
    }

    public abstract Continuation create(Continuation completion, Object value);

    public abstract Object invokeSuspend(Object result);

    @Override
    public final ExecutionContext getContext() {
        return context;
    }

    @Override
    public final void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
            // A suspended step is resumed through this object later, so the completion must not be
            // told yet.
            if (outcome == SuspendMarker.COROUTINE_SUSPENDED) {
                return;
            }
        } catch (Throwable thrown) {
            outcome = new Failure(thrown);
        }
        completion.resumeWith(outcome);
    }
}
