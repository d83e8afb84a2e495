package com.meta.spatial.channels.impl

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelBroker
import com.meta.spatial.channels.ChannelId
import com.meta.spatial.channels.ChannelMessage
import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Local channel implementation that wraps Kotlin's Channel and integrates with ChannelBroker for IPC.
 *
 * This channel can be used locally or shared with other processes by registering its
 * Messenger with the ChannelBroker.
 */
@PublishedApi
internal class LocalChannel<T : ChannelMessage>(
    override val channelId: ChannelId,
    private val broker: ChannelBroker,
    capacity: Int = 64,
    private val onBufferOverflow: BufferOverflow = BufferOverflow.THROW
) : Channel<T> {

  /**
   * SUSPEND and THROW both build a plain suspending channel. THROW differs only in send(), which
   * uses trySend so that with capacity 64 the 65th unreceived value throws ChannelFullException
   * instead of waiting.
   */
  private val internalChannel: kotlinx.coroutines.channels.Channel<T> =
      when (onBufferOverflow) {
        BufferOverflow.SUSPEND -> kotlinx.coroutines.channels.Channel(capacity)
        BufferOverflow.DROP_OLDEST ->
            kotlinx.coroutines.channels.Channel(
                capacity, kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST)
        BufferOverflow.DROP_LATEST ->
            kotlinx.coroutines.channels.Channel(
                capacity, kotlinx.coroutines.channels.BufferOverflow.DROP_LATEST)
        BufferOverflow.THROW -> kotlinx.coroutines.channels.Channel(capacity)
      }

  /**
   * SupervisorJob keeps one failed forwarding coroutine from cancelling the scope for later
   * incoming messages. Default keeps suspending sends off the main looper.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

  // Messenger for receiving messages from other processes
  val messenger = Messenger(IncomingHandler())

  private var closed = false

  /**
   * The messenger is reachable by other processes from construction until close() unregisters it.
   */
  init {
    // Register with broker so other processes can send messages to this channel.
    broker.register(channelId, messenger, typeToken = channelId.typeToken)
  }

  override val isClosedForSend: Boolean
    get() = closed || internalChannel.isClosedForSend

  override val isClosedForReceive: Boolean
    get() = internalChannel.isClosedForReceive

  /**
   * The closed flag is checked first so a closed channel reports ChannelClosedException even when
   * the internal channel could still accept values.
   */
  override suspend fun send(value: T) {
    if (closed) {
      throw ChannelClosedException("Cannot send on closed channel: ${channelId.uuid}")
    }

    when (onBufferOverflow) {
      BufferOverflow.THROW -> {
        // trySend never suspends, so a failure means either closed or at capacity.
        val result = internalChannel.trySend(value)
        if (result.isSuccess) {
          // Success
        } else if (result.isFailure) {
          if (result.isClosed) {
            throw ChannelClosedException("Channel closed: ${channelId.uuid}")
          } else {
            throw ChannelFullException("Channel buffer full: ${channelId.uuid}")
          }
        }
      }
      else -> {
        // SUSPEND, DROP_OLDEST, and DROP_LATEST are handled by the underlying channel
        // when created with BufferOverflow strategy
        return@send try {
          internalChannel.send(value)
        } catch (e: ClosedSendChannelException) {
          throw ChannelClosedException("Channel closed: ${channelId.uuid}", e)
        }
      }
    }
  }

  /**
   * This does not check the closed flag, so values buffered before close() can still be drained.
   * The exception is raised only once the buffer is empty.
   */
  override suspend fun receive(): T {
    return try {
      internalChannel.receive()
    } catch (e: ClosedReceiveChannelException) {
      throw ChannelClosedException("Channel closed: ${channelId.uuid}", e)
    }
  }

  /**
   * Returns null both when empty and when closed, so callers cannot tell them apart.
   */
  override fun tryReceive(): T? {
    return internalChannel.tryReceive().getOrNull()
  }

  override fun asFlow(): Flow<T> {
    return internalChannel.receiveAsFlow()
  }

  /**
   * The flag is set first so the handler drops new messages. Cancelling the scope abandons
   * forwards still waiting. Calling close() again does nothing.
   */
  override fun close() {
    if (!closed) {
      closed = true
      scope.cancel()
      internalChannel.close()
      broker.unregister(channelId)
    }
  }

  /**
   * Handler for messages coming from other processes via the Messenger.
   *
   * Note: The bundle uses this class's classLoader so that ChannelMessage types can be
   * unparcelled.
   */
  private inner class IncomingHandler : Handler(Looper.getMainLooper()) {
    /**
     * Runs on the main looper, so all forwarding work is moved into the scope.
     */
    override fun handleMessage(msg: Message) {
      if (closed) return

      // Extract the message payload from the bundle
      msg.data?.let { data ->
        // Use our classLoader to deserialize ChannelMessage types
        data.classLoader = this@LocalChannel.javaClass.classLoader

        val payload = data.getParcelable<ChannelMessage>(KEY_PAYLOAD)
        if (payload != null) {
          // Send to the local channel using the same back-pressure policy as local send().
          // Started undispatched so each send begins on the looper in arrival order.
          scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The cast to T is unchecked; only the ChannelMessage bound is verified here.
            try {
              @Suppress("UNCHECKED_CAST")
              this@LocalChannel.send(payload as T)
            } catch (e: ChannelFullException) {
              // Buffer full under the THROW policy: the message is dropped.
            } catch (e: ChannelClosedException) {
              // Channel was closed between the check and the send — ignore.
            }
          }
        }
      }
    }
  }
}

// Bundle key for ChannelMessage payload
internal const val KEY_PAYLOAD = "channel_payload"
