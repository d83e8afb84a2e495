package com.meta.spatial.channels.select

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Selector for ObjectChannels.
 *
 * Builds a list of [ObjectSelectCase]s and outputs a single operation that
 * completes when a message is received on any of the channels
 */
class ObjectChannelSelector {
  /**
   * PublishedApi because the inline onReceive reads it from callers' code.
   */
  @PublishedApi
  internal val cases: MutableList<ObjectSelectCase<*>> = mutableListOf()

  /**
   * Adds a case to the selector to receive a message
   */
  inline fun <T : Any> onReceive(channel: ObjectChannel<T>, noinline handler: suspend (T) -> Unit) {
    cases.add(ObjectSelectCase.Receive(channel, handler))
  }

  /**
   * Generates a single operation to select cases and runs the handlers.
   * You can run this in a loop to continuously wait for incoming messages.
   */
  suspend fun selectOnce() {
    // Without this, first() on an empty merge throws NoSuchElementException.
    if (cases.isEmpty()) return
    val flows =
        cases.map { osc ->
          when (osc) {
            is ObjectSelectCase.Receive<*> -> {
              @Suppress("UNCHECKED_CAST") (osc as ObjectSelectCase.Receive<Any?>).let { receive ->
                receive.channel.asFlow().map { value -> suspend { receive.handler(value) } }
              }
            }
          }
        }
    // first() stops after one element and cancels collection of every other channel; the winning
    // handler runs only after that.
    flows.merge().first().invoke()
  }
}

suspend inline fun selectObjectChannel(block: ObjectChannelSelector.() -> Unit) =
    ObjectChannelSelector()
        .apply(block) // apply the DSL
        .selectOnce()

/**
 * Never returns; block reruns for every message.
 */
suspend inline fun selectObjectChannelLoop(block: ObjectChannelSelector.() -> Unit) {
  while (true) {
    selectObjectChannel(block)
  }
}
