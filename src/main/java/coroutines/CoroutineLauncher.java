package coroutines;

import app.scope.CoroutineScope;

import contexts.ExecutionContext;
import contexts.InterceptorKey;

import functions.BinaryFunction;

import scheduling.BackgroundDispatcher;

public abstract class CoroutineLauncher {
    public static CoroutineScope createScope(ExecutionContext context) {
        return new CoroutineScope(context);
    }

    /**
     * Runs block.invoke(scope, job) on the context's dispatcher as a child of the scope's job.
     * start is the caller's mask of defaulted arguments; every start here is immediate.
     */
    public static LaunchedJob launch(CoroutineScope scope, ExecutionContext context, BinaryFunction block, int start) {
        ExecutionContext parentContext = context == null ? scope.coroutineContext : scope.coroutineContext.plus(context);
        LaunchedJob job = new LaunchedJob(parentContext);
        ((BackgroundDispatcher) job.context.get(InterceptorKey.INSTANCE)).dispatch(() -> job.run(block));
        return job;
    }

    public static ExecutionContext newContext(ExecutionContext context, ExecutionContext added, boolean isNewCoroutine) {
        return context.plus(added);
    }
}
