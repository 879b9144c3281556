/*
 * Collects one flow into the shared channel. The finally block lowers the shared count even after
 * failure or cancellation, so the last worker to finish closes the channel and ends the
 * collector's loop.
 */
package app.async

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.atomic.AtomicInteger

internal class MergeWorker(
    private val flows: Array<Flow<Any?>>,
    private val index: Int,
    private val remaining: AtomicInteger,
    private val channel: SendChannel<IndexedValue<Any?>>,
) {
    suspend operator fun invoke() {
        try {
            flows[index].collect(IndexedEmitter(channel, index))
        } finally {
            if (remaining.decrementAndGet() == 0) {
                channel.close()
            }
        }
    }
}
