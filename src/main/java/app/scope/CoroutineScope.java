/*
 * Holds the context that a launched block runs in; CoroutineLauncher.launch reads it.
 */
package app.scope;

import contexts.ExecutionContext;

public class CoroutineScope {
    public final ExecutionContext coroutineContext;

    public CoroutineScope(ExecutionContext coroutineContext) {
        this.coroutineContext = coroutineContext;
    }
}
