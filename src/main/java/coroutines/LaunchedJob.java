/*
 * The job and the completion for one block started by CoroutineLauncher.launch. run executes the
 * block on the dispatcher's thread. resumeWith marks the job completed, detaches it from its
 * parent and logs any failure that is not a cancellation. Cancelling interrupts the thread while
 * run holds it.
 */
package coroutines;

import android.util.Log;

import app.continuation.Continuation;
import app.scope.CoroutineScope;

import contexts.ExecutionContext;

import functions.BinaryFunction;

import java.util.concurrent.CancellationException;

import markers.SuspendMarker;

/**
 * The job of one launched block, and the block's completion. Cancelling it interrupts the thread
 * that runs the block.
 */
public final class LaunchedJob extends CoroutineJob implements Continuation {
    public final ExecutionContext context;
    private Thread thread;
    private volatile boolean completed;

    public LaunchedJob(ExecutionContext parentContext) {
        super((CoroutineJob) parentContext.get(JobKey.INSTANCE));
        // The job's own context is the parent context plus this job, so blocks launched inside it
        // find this job as their parent.
        this.context = parentContext.plus(this);
    }

    @Override
    public final ExecutionContext getContext() {
        return context;
    }

    @Override
    public final boolean isActive() {
        return super.isActive() && !completed;
    }

    @Override
    public final void cancel(CancellationException cause) {
        super.cancel(cause);
        synchronized (this) {
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    public final void run(BinaryFunction block) {
        Object result;
        synchronized (this) {
            // The thread is stored under the lock, so cancel either sees it and interrupts it, or
            // runs first and is then caught by the isActive check below.
            thread = Thread.currentThread();
        }
        try {
            // A job cancelled before it starts skips the block and completes with a cancellation
            // Failure, which is not logged.
            result = isActive() ? block.invoke(new CoroutineScope(context), this) : new Failure(getCancellationException());
        } catch (Throwable thrown) {
            result = new Failure(thrown);
        } finally {
            synchronized (this) {
                thread = null;
                // An interrupt meant for this block must not reach the next one on this thread.
                Thread.interrupted();
            }
        }
        // A suspended block completes later through this job, which it was given as its
        // continuation.
        if (result != SuspendMarker.COROUTINE_SUSPENDED) {
            resumeWith(result);
        }
    }

    @Override
    public final void resumeWith(Object result) {
        completed = true;
        if (parent != null) {
            parent.children.remove(this);
        }
        if (result instanceof Failure && !(((Failure) result).cause instanceof CancellationException)) {
            Log.e("CoroutineLauncher", "Tugas latar belakang gagal", ((Failure) result).cause);
        }
    }
}
