package coroutines;

import contexts.ContextElement;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A unit of work that can be cancelled; cancelling it cancels its children too.
 */
public abstract class CoroutineJob extends ContextElement {
    public final CoroutineJob parent;
    public final List<CoroutineJob> children = new CopyOnWriteArrayList<>();
    public volatile boolean cancelled;

    public CoroutineJob(CoroutineJob parent) {
        super(JobKey.INSTANCE);
        this.parent = parent;
        if (parent != null) {
            // A child of a cancelled job starts cancelled.
            this.cancelled = !parent.isActive();
            parent.children.add(this);
        }
    }

    public boolean isActive() {
        return !cancelled;
    }

    public void cancel(CancellationException cause) {
        cancelled = true;
        for (CoroutineJob child : children) {
            child.cancel(cause);
        }
    }

    public final CancellationException getCancellationException() {
        return new CancellationException("Job dibatalkan");
    }
}
