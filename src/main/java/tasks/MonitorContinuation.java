/*
 * Repeats a sentinel cycle every five minutes while the coroutine's job is active. invoke builds a
 * fresh copy bound to the given completion and starts it with Unit, so each start gets its own
 * continuation. invokeSuspend checks the job before each cycle. It then runs
 * EdrMasterSentinelService.runSuspendedJob with itself as the continuation and sleeps on the
 * calling thread. An interrupt during the sleep ends the loop, and the body completes with Unit.
 */
package tasks;

import app.continuation.Continuation;
import app.coroutines.SuspendLambdaBase;
import app.scope.CoroutineScope;

import com.nd1.edr_mobile.services.EdrMasterSentinelService;

import core.KotlinUnit;

import coroutines.CoroutineJob;
import coroutines.JobKey;

import functions.BinaryFunction;

import util.AppUtils;

/**
 * The sentinel's monitor loop: one cycle, then a wait, for as long as its job is active.
 * Cancelling the job interrupts the wait.
 */
public final class MonitorContinuation extends SuspendLambdaBase implements BinaryFunction {
    /**
     * 5 * 60 * 1000 = 300000 ms between cycles.
     */
    public static final long CYCLE_INTERVAL_MS = 5 * 60 * 1000L;
    public final EdrMasterSentinelService service;
    public final int label;

    public MonitorContinuation(EdrMasterSentinelService service, Continuation continuation, int label) {
        super(continuation);
        this.service = service;
        this.label = label;
    }

    @Override
    public final Continuation create(Continuation continuation, Object value) {
        // The value argument is not used; only the service and label carry over.
        return new MonitorContinuation(this.service, continuation, this.label);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((MonitorContinuation) create((Continuation) completion, (CoroutineScope) scope)).invokeSuspend(KotlinUnit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        AppUtils.throwOnFailure(result);
        // Read once; the same job's state is checked before every cycle.
        CoroutineJob job = (CoroutineJob) this.context.get(JobKey.INSTANCE);
        while (job.isActive()) {
            // Whatever the cycle returns is not kept; the loop moves straight to the wait.
            EdrMasterSentinelService.runSuspendedJob(this.service, this);
            try {
                Thread.sleep(CYCLE_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        return KotlinUnit.INSTANCE;
    }
}
