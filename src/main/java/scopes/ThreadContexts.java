package scopes;

import contexts.ExecutionContext;

/**
 * Switches thread-local context elements around an undispatched run. None of this project's
 * elements is thread-local, so there is nothing to switch or restore.
 */
public abstract class ThreadContexts {
    public static Object update(ExecutionContext context, Object countOrElement) {
        return null;
    }

    public static void restore(ExecutionContext context, Object previousState) {
    }
}
