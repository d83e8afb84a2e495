/*
 * Chains ObjectChannels into stages. Each stage is a coroutine in the given scope that collects
 * its source's flow, transforms items and sends the results to a new 64-capacity channel. That
 * channel is closed when the source flow completes, so completion passes down the chain.
 * createPipeline links a set number of stages and returns both ends.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

inline fun <T : Any, reified R : Any> ObjectChannel<T>.pipe(
    scope: CoroutineScope,
    crossinline transform: suspend (T) -> R
): ObjectChannel<R> {
    val output = ObjectChannels.create<R>(64, BufferOverflow.THROW)
    scope.launch {
        asFlow().collect { item -> output.send(transform(item)) }
        // Closing here lets downstream collectors finish once the source ends.
        output.close()
    }
    return output
}

inline fun <T : Any, reified R : Any> ObjectChannel<T>.pipeNotNull(
    scope: CoroutineScope,
    crossinline transform: suspend (T) -> R?
): ObjectChannel<R> {
    val output = ObjectChannels.create<R>(64, BufferOverflow.THROW)
    scope.launch {
        // Null results are dropped, so the output may carry fewer items than the source.
        asFlow().collect { item ->
            transform(item)?.let { output.send(it) }
        }
        output.close()
    }
    return output
}

inline fun <T : Any, reified R : Any> ObjectChannel<T>.pipeMany(
    scope: CoroutineScope,
    crossinline transform: suspend (T) -> List<R>
): ObjectChannel<R> {
    val output = ObjectChannels.create<R>(64, BufferOverflow.THROW)
    scope.launch {
        asFlow().collect { item ->
            transform(item).forEach { output.send(it) }
        }
        output.close()
    }
    return output
}

inline fun <reified T : Any> ObjectChannel<T>.pipeTap(
    scope: CoroutineScope,
    crossinline action: suspend (T) -> Unit
): ObjectChannel<T> {
    val output = ObjectChannels.create<T>(64, BufferOverflow.THROW)
    scope.launch {
        asFlow().collect { item ->
            action(item)
            // The action completes before the item is forwarded, so items keep their order.
            output.send(item)
        }
        output.close()
    }
    return output
}

inline fun <reified T : Any> createPipeline(
    scope: CoroutineScope,
    stages: Int,
    crossinline process: suspend (stage: Int, T) -> T
): Pair<ObjectChannel<T>, ObjectChannel<T>> {
    val input = ObjectChannels.create<T>(64, BufferOverflow.THROW)
    var current: ObjectChannel<T> = input
    repeat(stages) { stageIdx ->
        val source: ObjectChannel<T> = current
        val outputCh = ObjectChannels.create<T>(64, BufferOverflow.THROW)
        scope.launch {
            source.asFlow().collect { item ->
                outputCh.send(process(stageIdx, item))
            }
            outputCh.close()
        }
        current = outputCh
    }
    // With stages = 2 this returns input and the second stage's output; with 0, both are input
    // itself.
    return input to current
}
