package app.async

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

/**
 * Tags each value with its flow's index so one shared channel can carry values from every source.
 */
internal class IndexedEmitter(
    private val channel: SendChannel<IndexedValue<Any?>>,
    private val index: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        channel.send(IndexedValue(index, value))
        // Lets the other flows emit before this one continues
        yield()
    }
}
