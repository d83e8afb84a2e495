package com.meta.spatial.channels.select

import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.map

class ChannelSelector {
  /**
   * Published so that the public inline onReceive can reach it from callers' inlined code.
   */
  @PublishedApi internal val cases: MutableList<SelectCase<*>> = mutableListOf()

  /**
   * The handler is noinline because it is stored in a case rather than called here.
   */
  inline fun <T : ChannelMessage> onReceive(channel: Channel<T>, noinline handler: suspend (T) -> Unit) {
    cases.add(SelectCase.Receive(channel, handler))
  }

  /**
   * Executes the registered select logic once: suspends until the first message arrives, then
   * invokes the corresponding handler.
   */
  suspend fun selectOnce() {
    /**
     * With no cases there is nothing to wait on, and first() on an empty merged flow would throw.
     */
    if (cases.isEmpty()) return
    // Merge all flows so that any message triggers processing, then take the first result.
    val mergedFlow =
        cases
            .mapIndexed { index, case ->
              when (case) {
                is SelectCase.Receive<*> -> {
                  @Suppress("UNCHECKED_CAST")
                  (case.channel as Channel<ChannelMessage>).asFlow().map { message ->
                    @Suppress("UNCHECKED_CAST")
                    suspend { (case as SelectCase.Receive<ChannelMessage>).handler(message) }
                  }
                }
              }
            }
            .merge()
    /**
     * Once one message arrives, first() cancels the collection of every channel, and only the
     * handler for that first arrival is invoked.
     */
    mergedFlow.first().invoke()
  }
}
