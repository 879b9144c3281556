/*
 * Combines several flows by running one worker coroutine per flow, each pushing index-tagged
 * values into a shared channel, while invoke drains that channel on the caller's coroutine. Each
 * batch of values updates a latest-value array. Once every flow has produced a value, a fresh copy
 * of that array goes to the combiner. The loop ends when the last worker closes the channel.
 */
package app.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Marks a slot that has no value yet, so a flow that really emits null still counts as present.
 */
private object EmptyResult

internal class MergeCollector(
    private val flows: Array<Flow<Any?>>,
    private val arrayFactory: () -> Array<Any?>,
    private val scope: CoroutineScope,
    private val combiner: suspend (FlowCollector<Any?>, Array<Any?>) -> Unit,
    private val collector: FlowCollector<Any?>,
) {
    suspend operator fun invoke() {
        val size = flows.size
        if (size == 0) {
            return
        }

        val latestValues = arrayOfNulls<Any?>(size)
        latestValues.fill(EmptyResult)
        var missing = size
        val remaining = AtomicInteger(size)
        val channel = Channel<IndexedValue<Any?>>(size)
        for (index in 0 until size) {
            scope.launch {
                MergeWorker(flows, index, remaining, channel)()
            }
        }

        // Values are taken in batches; a batch ends at the second value from the same flow
        val lastReceivedEpoch = ByteArray(size)
        var currentEpoch: Byte = 0
        while (true) {
            ++currentEpoch
            var indexedValue = channel.receiveCatching().getOrNull() ?: break
            while (true) {
                if (latestValues[indexedValue.index] === EmptyResult) {
                    missing--
                }
                latestValues[indexedValue.index] = indexedValue.value
                // With two flows and A0, B0, A1 queued, A0 and B0 are stored and marked. A1 then
                // overwrites slot 0 and ends the batch, so the combiner runs once with [A1, B0].
                if (lastReceivedEpoch[indexedValue.index] == currentEpoch) {
                    break
                }
                lastReceivedEpoch[indexedValue.index] = currentEpoch
                indexedValue = channel.tryReceive().getOrNull() ?: break
            }
            if (missing == 0) {
                val results = arrayFactory()
                latestValues.copyInto(results)
                combiner(collector, results)
            }
        }
    }
}
