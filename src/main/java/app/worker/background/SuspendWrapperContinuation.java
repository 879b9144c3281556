package app.worker.background;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume state for SuspendStep.run, which is re-entered through delegate with a null first
 * argument.
 */
public final class SuspendWrapperContinuation extends ContinuationImpl {
    public Object result;
    public int resultState;
    public final SuspendStep delegate;

    public SuspendWrapperContinuation(SuspendStep setupResultRunnable, ContinuationImpl completion) {
        super(completion);
        this.delegate = setupResultRunnable;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // the sign bit marks this continuation as resumed
        this.resultState |= Integer.MIN_VALUE;
        return this.delegate.run(null, this);
    }
}
