/*
 * Registers cases on a new selector, then handles one message, once or forever.
 */
@file:JvmName("ChannelSelectorKt")

package com.meta.spatial.channels.select

suspend inline fun selectChannel(block: ChannelSelector.() -> Unit) {
  val selector = ChannelSelector()
  block(selector)
  selector.selectOnce()
}

suspend inline fun selectChannelLoop(block: ChannelSelector.() -> Unit) {
  while (true) {
    // Each pass builds a new selector and re-runs the block.
    selectChannel(block)
  }
}
