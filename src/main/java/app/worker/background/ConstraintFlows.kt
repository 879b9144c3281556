package app.worker.background

import androidx.work.Logger
import app.async.MergeCollector
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Constraint tracking's shared parts: its log tag, and collecting several state flows together.
 */
object ConstraintFlows {
    @JvmField
    val TAG: String = Logger.tagWithPrefix("WorkConstraintsTracker")

    /**
     * Collects all flows together: once each has emitted, every change sends the latest value of
     * each flow, in flow order, as one list to collector. Nothing is sent without flows.
     */
    @JvmStatic
    suspend fun collect(flows: Array<Flow<Any?>>?, collector: FlowCollector<Any?>?) {
        if (flows == null || collector == null) {
            return
        }
        coroutineScope {
            MergeCollector(flows, { arrayOfNulls<Any?>(flows.size) }, this, { out, values -> out.emit(values.toList()) }, collector)()
        }
    }
}
