package com.meta.spatial.channels.select

import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelMessage

/**
 * Unlike ObjectSelectCase, T must be a ChannelMessage here.
 */
sealed class SelectCase<T : ChannelMessage> {
  /** A special case to receive a message from a channel */
  data class Receive<T : ChannelMessage>(
      val channel: Channel<T>,
      val handler: suspend (T) -> Unit
  ) : SelectCase<T>()
}
