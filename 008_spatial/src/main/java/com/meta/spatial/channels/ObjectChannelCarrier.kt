/*
 * Lets a message carry an optional reference to a reply channel.
 */
package com.meta.spatial.channels

interface ObjectChannelCarrier<T : Any> {
  val responseChannel: ObjectChannelRef<T>?
}
