/*
 * Forwards every value from each source into one shared output, which the class delegates its
 * channel operations to; start launches one collector per source plus a job that closes output
 * once all collectors finish.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Channel that merges multiple source channels into a single output channel.
 */
class FanInChannel<T : Any>(
    private val sources: List<ObjectChannel<T>>,
    private val output: ObjectChannel<T>
) : ObjectChannel<T> by output {

    private var started = false

    fun start(scope: CoroutineScope) {
        // Later calls return here, so the collectors are not launched a second time.
        if (started) return
        started = true

        val jobs = sources.map { source ->
            scope.launch {
                source.asFlow().collect { value ->
                    output.send(value)
                }
            }
        }
        scope.launch {
            jobs.joinAll()
            output.close()
        }
    }

    override fun close() {
        sources.forEach { it.close() }
        output.close()
    }
}
