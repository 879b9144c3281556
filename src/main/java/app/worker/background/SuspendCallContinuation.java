package app.worker.background;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume state for ConstraintFlows.collect, which is re-entered with null for both leading arguments.
 */
public final class SuspendCallContinuation extends ContinuationImpl {
    public Object result;
    public int resultState;

    public SuspendCallContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this continuation as resumed
        this.resultState |= Integer.MIN_VALUE;
        return ConstraintFlows.collect(null, null, this);
    }
}
