package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Extension function for creating FanIn from a list of channels.
 *
 * @param T The type of elements flowing through all channels
 * @return A FanInChannel object, or an already closed channel if the list is empty
 */
inline fun <reified T : Any> List<ObjectChannel<T>>.fanIn(): ObjectChannel<T> {
    // An empty list yields an already closed channel, so consumers finish at once instead of
    // waiting on a channel nothing will feed.
    if (this.isEmpty()) {
        val output = ObjectChannels.create<T>(capacity = 64, onBufferOverflow = BufferOverflow.THROW)
        output.close()
        return output
    }
    val output = ObjectChannels.create<T>(capacity = 64, onBufferOverflow = BufferOverflow.THROW)
    return FanInChannel(this, output)
}

/**
 * Creates a FanIn channel and starts it with the given coroutine scope.
 *
 * @param scope The coroutine scope to launch collection coroutines
 * @return The started FanInChannel, or an already closed channel if the list is empty
 */
inline fun <reified T : Any> List<ObjectChannel<T>>.fanIn(scope: CoroutineScope): ObjectChannel<T> {
    val fanIn = this.fanIn()
    // Only a FanInChannel has collectors to launch; the closed channel returned for an empty list
    // is passed back untouched.
    if (fanIn is FanInChannel) {
        fanIn.start(scope)
    }
    return fanIn
}

/**
 * Extension function for FanIn with per-source transformation.
 *
 * @param scope The coroutine scope
 * @param combiner Function mapping each value, together with its source index, to an output value
 * @return Channel with combined values
 */
inline fun <T : Any, reified R : Any> List<ObjectChannel<T>>.fanInMap(
    scope: CoroutineScope,
    crossinline combiner: suspend (index: Int, value: T) -> R
): ObjectChannel<R> {
    val output = ObjectChannels.create<R>(capacity = 64, onBufferOverflow = BufferOverflow.THROW)

    // The index given to combiner is the source's position in this list, so values from the third
    // channel arrive with index 2.
    val jobs = this.mapIndexed { index, source ->
        scope.launch {
            source.asFlow().collect { value ->
                output.send(combiner(index, value))
            }
        }
    }
    scope.launch {
        jobs.joinAll()
        output.close()
    }

    return output
}
