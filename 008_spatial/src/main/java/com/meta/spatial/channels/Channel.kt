package com.meta.spatial.channels

import kotlinx.coroutines.flow.Flow

/**
 * Message channel.
 *
 * A Channel provides bidirectional communication where messages sent to the channel
 * can be received from it. Channels can be local (within-process) or remote (cross-process)
 * and maintain a 1:1 communication pattern between sender and receiver.
 *
 * @param T The message type this channel can transmit (must extend ChannelMessage)
 */
interface Channel<T : ChannelMessage> {
  /**
   * Unique identifier for this channel.
   */
  val channelId: ChannelId

  /**
   * Send a message to the channel. If the buffer is full, this function will suspend
   * until space is available or the channel is closed.
   *
   * @param value The message to send
   * @throws kotlinx.coroutines.channels.ClosedSendChannelException if the channel is closed for send
   */
  suspend fun send(value: T)

  /**
   * Receive a message from the channel. If no message is available, this function
   * will suspend until one becomes available or the channel is closed.
   *
   * @return The received message
   * @throws kotlinx.coroutines.channels.ClosedReceiveChannelException if the channel is closed for receive
   */
  suspend fun receive(): T

  /**
   * Try to receive a message without suspending. Returns null if no message is immediately available.
   *
   * @return The received message, or null if none available
   * @throws kotlinx.coroutines.channels.ClosedReceiveChannelException if the channel is closed for receive
   */
  fun tryReceive(): T?

  /**
   * Check if the channel is closed for send operations.
   */
  val isClosedForSend: Boolean

  /**
   * Check if the channel is closed for receive operations.
   */
  val isClosedForReceive: Boolean

  /**
   * Convert this channel to a Flow for reactive consumption.
   *
   * @return A Flow that emits messages from this channel
   */
  fun asFlow(): Flow<T>

  /**
   * Close this channel for both send and receive operations.
   * Any processes waiting in receive will be resumed with an exception.
   */
  fun close()

  /**
   * Get a ChannelRef that can be sent to other processes to reference this channel.
   */
  fun toRef(): ChannelRef<T> = ChannelRef(channelId)
}
