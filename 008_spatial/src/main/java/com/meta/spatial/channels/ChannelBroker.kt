package com.meta.spatial.channels

import android.os.Messenger

/**
 * Interface for the ChannelBroker, which manages channel registration and routing.
 *
 * The ChannelBroker is a singleton service that coordinates channel communication
 * between different processes. It maintains the mapping between channel IDs and
 * their Android Messengers, enabling cross-process message routing.
 *
 * This interface is used internally by the channel implementation and should not
 * be used directly in application code.
 */
interface ChannelBroker {
  /**
   * Check if the broker service is connected and available.
   *
   * @return true if connected, false otherwise
   */
  fun isConnected(): Boolean

  /**
   * Register a channel endpoint with the broker.
   *
   * @param channelId The unique channel identifier
   * @param messenger The Android Messenger for routing messages to this channel
   * @param typeToken The fully-qualified type name of messages this channel carries
   */
  fun register(channelId: ChannelId, messenger: Messenger, typeToken: String)

  /**
   * Unregister a channel endpoint from the broker.
   *
   * @param channelId The channel identifier to remove
   */
  fun unregister(channelId: ChannelId)

  /**
   * Look up the Messenger for a channel by its ID.
   *
   * @param channelId The channel to look up
   * @return The Messenger for the channel, or null if not found
   */
  fun lookup(channelId: ChannelId): Messenger?

  /**
   * Resolve a cross-process reference (ChannelRef) to a usable Channel instance.
   * Looks up the channel's messenger from the broker and creates an appropriate channel wrapper.
   *
   * @param ref The channel reference to resolve
   * @return The resolved channel
   * @throws ChannelResolutionException if the channel is not found or not accessible
   */
  suspend fun <T : ChannelMessage> resolveChannel(ref: ChannelRef<T>): Channel<T>?

  /**
   * Discover channels by message type.
   *
   * @param typeToken The fully-qualified type name to search for
   * @return List of channel IDs that carry messages of the specified type
   */
  fun discoverByType(typeToken: String): List<ChannelId>

  /**
   * Discover channels by capability.
   *
   * @param capability The capability tag to search for
   * @return List of channel IDs with the specified capability
   */
  fun discoverByCapability(capability: String): List<ChannelId>

  /**
   * Advertise a capability for a channel.
   *
   * @param channelId The channel to advertise
   * @param capability The capability to add
   */
  fun advertise(channelId: ChannelId, capability: String)

  /**
   * Remove a capability from a channel.
   *
   * @param channelId The channel to update
   * @param capability The capability to remove
   */
  fun removeCapability(channelId: ChannelId, capability: String)
}
