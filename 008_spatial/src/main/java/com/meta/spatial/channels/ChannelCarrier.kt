package com.meta.spatial.channels

/**
 * Interface for channel-protocol messages that embed a response channel.
 */
interface ChannelCarrier<T : ChannelMessage> {
  val responseChannel: ChannelRef<T>?
}
