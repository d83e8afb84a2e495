package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fan-out a channel to multiple workers for parallel processing.
 *
 * Each worker collects the channel's flow in its own coroutine launched in [scope].
 */
fun <T : Any> ObjectChannel<T>.fanOut(workers: Int, scope: CoroutineScope, handler: suspend (T) -> Unit): List<Job> {
    // Zero or negative counts throw IllegalArgumentException before any coroutine is launched.
    require(workers > 0) { "workers must be positive" }

    // One job per worker; the range value itself is unused.
    return (1..workers).map {
        scope.launch {
            this@fanOut.asFlow().collect { item ->
                handler(item)
            }
        }
    }
}

/** Fan-out with worker ID for tracking which worker processed the item. */
fun <T : Any> ObjectChannel<T>.fanOutIndexed(
    workers: Int,
    scope: CoroutineScope,
    handler: suspend (workerId: Int, item: T) -> Unit,
): List<Job> {
    require(workers > 0) { "workers must be positive" }

    // Worker IDs run from 0 to workers - 1, matching each job's index in the returned list.
    return (0 until workers).map { workerId ->
        scope.launch {
            this@fanOutIndexed.asFlow().collect { item ->
                handler(workerId, item)
            }
        }
    }
}
