/*
 * Records a given path as the activity's storage file and replies with AppUtils.checkFile's result
 * for it. invoke builds a fresh copy with the new continuation and runs its body once on the
 * calling thread. The boolean is posted to the main handler as a BooleanReply, and any exception
 * as an ErrorReply with code 2, which reports INSTALL_FAILED.
 */
package app.quarantine;

import com.nd1.edr_mobile.MainActivity;

import java.io.File;

import app.continuation.Continuation;
import app.coroutines.SuspendLambdaBase;
import app.scope.CoroutineScope;
import core.KotlinUnit;
import functions.BinaryFunction;
import reply.MethodResult;
import util.AppUtils;

public final class PathCheckTask extends SuspendLambdaBase implements BinaryFunction {

    public final MainActivity activity;
    public final String path;
    public final MethodResult methodResult;

    public PathCheckTask(
        MainActivity activity,
        String path,
        MethodResult methodResult,
        Continuation continuation
    ) {
        super(continuation);
        this.activity = activity;
        this.path = path;
        this.methodResult = methodResult;
    }

    @Override
    public final Continuation create(
        Continuation continuation,
        Object value
    ) {
        return new PathCheckTask(
            this.activity,
            this.path,
            this.methodResult,
            continuation
        );
    }

    @Override
    public final Object invoke(Object p, Object continuation) {
        CoroutineScope scope = (CoroutineScope) p;
        // The scope passed as create's value is ignored; only the continuation changes.
        PathCheckTask task = (PathCheckTask) this.create(
                (Continuation) continuation, scope);
        KotlinUnit kotlinUnit = KotlinUnit.INSTANCE;
        task.invokeSuspend(kotlinUnit);
        return kotlinUnit;
    }

    @Override
    public final Object invokeSuspend(
        Object state
    ) {
        MethodResult methodResult = this.methodResult;
        // throwOnFailure runs outside the try, so anything it throws escapes instead of becoming
        // an ErrorReply.
        AppUtils.throwOnFailure(state);

        try {
            MainActivity activity = this.activity;
            String path = this.path;
            // storageFile is set before the check and stays set even when checkFile returns false
            // or throws, so later readers of the field see this path.
            activity.storageFile = new File(path);
            MainActivity.mainHandler.post(
                new BooleanReply(methodResult,
                    AppUtils.checkFile(
                        activity, activity.storageFile)
                )
            );
        } catch (Exception e2) {
            MainActivity.mainHandler.post(new ErrorReply(methodResult, e2, 2));
        }

        return KotlinUnit.INSTANCE;
    }

}
