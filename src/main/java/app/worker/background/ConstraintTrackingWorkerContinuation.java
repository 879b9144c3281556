package app.worker.background;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume state for ConstraintTrackingSteps.awaitWork, which is re-entered with this continuation
 * and null for its other arguments.
 */
public final class ConstraintTrackingWorkerContinuation extends ContinuationImpl {
    public Object result;
    public int resultState;
    public final ConstraintTrackingWorker worker;

    public ConstraintTrackingWorkerContinuation(ConstraintTrackingWorker constraintTrackingWorker, ContinuationImpl completion) {
        super(completion);
        this.worker = constraintTrackingWorker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this continuation as resumed
        this.resultState |= Integer.MIN_VALUE;
        return ConstraintTrackingSteps.awaitWork(this.worker, null, null, null, this);
    }
}
