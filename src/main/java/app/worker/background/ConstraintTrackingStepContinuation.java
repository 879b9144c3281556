package app.worker.background;

import androidx.work.ListenableWorker;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume state for ConstraintTrackingSteps.awaitTrackedWork; savedResult and savedWorker hold
 * values that must outlive the suspension, so awaitTrackedWork can continue mid-way.
 */
public final class ConstraintTrackingStepContinuation extends ContinuationImpl {
    public ListenableWorker.Result savedResult;
    public ConstraintTrackingWorker savedWorker;
    public Object result;
    public final ConstraintTrackingWorker worker;
    public int resultState;

    public ConstraintTrackingStepContinuation(ConstraintTrackingWorker constraintTrackingWorker, ContinuationImpl completion) {
        super(completion);
        this.worker = constraintTrackingWorker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this continuation as resumed
        this.resultState |= Integer.MIN_VALUE;
        return ConstraintTrackingSteps.awaitTrackedWork(this.worker, this);
    }
}
