package com.meta.spatial.channels.impl

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelId
import com.meta.spatial.channels.ChannelMessage
import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.withContext

/**
 * Remote channel proxy that sends messages to a channel in another process.
 *
 * This channel only supports sending - receiving must be done on the owning process.
 *
 * All Messenger.send() calls are dispatched to the Main thread.
 */
@PublishedApi
internal class RemoteChannelProxy<T : ChannelMessage>(
    override val channelId: ChannelId,
    private val remoteMessenger: Messenger,
    private val onBufferOverflow: BufferOverflow = BufferOverflow.THROW
) : Channel<T> {

  /**
   * Written on Main after a dead process and by close() from any thread, so reads need visibility.
   */
  @Volatile
  private var closed = false

  override val isClosedForSend: Boolean
    get() = closed

  override val isClosedForReceive: Boolean
    get() = true // Remote receivers can't receive on proxy

  /**
   * The closed check sits inside the Main block so a close() that lands before dispatch is still
   * seen.
   */
  override suspend fun send(value: T) {
    // Always send on the Main thread.
    withContext(Dispatchers.Main) {
      if (closed) {
        throw ChannelClosedException("Remote channel closed: ${channelId.uuid}")
      }

      val message = Message.obtain()
      val bundle = Bundle()
      // The key must match the one LocalChannel's handler reads.
      bundle.putParcelable(KEY_PAYLOAD, value)
      message.data = bundle

      // DeadObjectException extends RemoteException, so it must be caught first.
      try {
        remoteMessenger.send(message)
      } catch (e: DeadObjectException) {
        // Process has died
        closed = true
        throw ChannelClosedException(
            "Remote process died for channel: ${channelId.uuid}", e)
      } catch (e: RemoteException) {
        // Only the DROP policies swallow a failed transfer; the others surface it as
        // ChannelFullException.
        when (onBufferOverflow) {
          BufferOverflow.THROW ->
              throw ChannelFullException("Failed to send to remote channel: ${channelId.uuid}", e)
          BufferOverflow.DROP_OLDEST,
          BufferOverflow.DROP_LATEST -> {
            // Silently drop the message
          }
          BufferOverflow.SUSPEND ->
              throw ChannelFullException(
                  "Remote channel not accepting messages: ${channelId.uuid}", e)
        }
      }
    }
  }

  /**
   * This proxy is send-only; receiving happens in the owning process.
   */
  override suspend fun receive(): T {
    throw UnsupportedOperationException(
        "Cannot receive on a remote channel proxy. Only the local channel owner can receive messages.")
  }

  override fun tryReceive(): T? {
    return null
  }

  override fun asFlow(): Flow<T> {
    return emptyFlow()
  }

  /**
   * Only stops local sends; the remote channel stays open and registered.
   */
  override fun close() {
    closed = true
  }
}
