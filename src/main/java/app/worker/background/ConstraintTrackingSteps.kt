package app.worker.background

import androidx.work.ListenableWorker
import androidx.work.impl.workers.ConstraintTrackingWorker
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The suspending steps of constraint-tracked work over WorkManager's ConstraintTrackingWorker,
 * which starts the delegate and stops it when its constraints stop being met.
 */
object ConstraintTrackingSteps {
    /** WorkInfo.STOP_REASON_UNKNOWN: the stop reason when the work was stopped from outside. */
    const val STOP_REASON_UNKNOWN = -512

    /**
     * Runs the worker and waits for its result. Cancelling the caller cancels the work; work
     * that was cancelled ends with CancelWithCode.
     */
    @JvmStatic
    suspend fun awaitWork(worker: ConstraintTrackingWorker, delegate: Any?, tracker: Any?, spec: Any?): ListenableWorker.Result {
        val future = worker.startWork()
        return suspendCancellableCoroutine { cont ->
            future.addListener({
                if (future.isCancelled) {
                    cont.resumeWithException(CancelWithCode(STOP_REASON_UNKNOWN))
                } else {
                    try {
                        cont.resume(future.get())
                    } catch (e: java.util.concurrent.ExecutionException) {
                        cont.resumeWithException(e.cause ?: e)
                    }
                }
            }, Runnable::run)
            cont.invokeOnCancellation { future.cancel(true) }
        }
    }

    /** The tracked work's step: the same run, its result kept until it is handed back. */
    @JvmStatic
    suspend fun awaitTrackedWork(worker: ConstraintTrackingWorker): ListenableWorker.Result = awaitWork(worker, null, null, null)
}
