package com.meta.spatial.channels

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import android.os.Process
import android.util.Log

import com.meta.spatial.channels.exceptions.BrokerConnectionException
import com.meta.spatial.channels.exceptions.ChannelResolutionException
import com.meta.spatial.channels.impl.LocalChannel
import com.meta.spatial.channels.impl.RemoteChannelProxy

import java.util.UUID

import kotlin.jvm.JvmName

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Client-side connection to the ChannelBrokerService.
 *
 * Each process (activity) that wants to use channels creates one ChannelBrokerConnection.
 * All channels created within that context are automatically registered with the broker
 * and can be discovered and accessed by other ChannelBrokerConnections (via their respective brokers).
 */
class ChannelBrokerConnection(private val context: Context) : ChannelBroker {

  @Volatile private var brokerService: IChannelBroker? = null
  private var isBound = false

  // Coroutine support for suspension during bind
  private val bindMutex = Mutex()
  @Volatile private var bindDeferred: CompletableDeferred<IChannelBroker>? = null

  // Channels created in this connection
  @PublishedApi internal val localChannels = mutableMapOf<ChannelId, LocalChannel<*>>()

  /**
   * Check if this connection is established and bound to the broker.
   */
  override fun isConnected(): Boolean = isBound && brokerService != null

  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      Log.d(TAG, "Connected to ChannelBrokerService")
      // brokerService is set before the deferred completes, so the caller waiting in
      // awaitConnection and isConnected() see the same broker.
      brokerService = IChannelBroker.Stub.asInterface(service)
      // Signal any waiting coroutines
      bindDeferred?.complete(brokerService!!)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      Log.d(TAG, "Disconnected from ChannelBrokerService")
      // The binding stays active and the system reconnects it, so only the broker is cleared and
      // the next awaitConnection call waits for onServiceConnected.
      brokerService = null
    }
  }

  /**
   * Bind to the ChannelBrokerService.
   * This must be called before creating any channels.
   */
  fun bind() {
    // Repeated calls do nothing while a bind is requested or active.
    if (isBound) return

    val intent = Intent(context, ChannelBrokerService::class.java)
    // bindService returning true only means the bind was requested. The broker arrives later in
    // onServiceConnected, so isConnected() stays false until then.
    isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

    if (!isBound) {
      Log.e(TAG, "Failed to bind to ChannelBrokerService")
    }
  }

  /**
   * Await connection to the broker service, suspending if necessary.
   * This handles the race condition where operations issue before onServiceConnected is called.
   *
   * @return The connected IChannelBroker, or throws if connection fails
   */
  suspend fun awaitConnection(): IChannelBroker {
    // The lock makes concurrent callers queue. Only the first one binds and creates the deferred.
    // The rest see brokerService already set and return at once.
    return bindMutex.withLock {
      brokerService ?: run {
        // Need to wait for connection. The deferred is set before binding, so a connection that
        // arrives during bind() completes it.
        val deferred = CompletableDeferred<IChannelBroker>()
        bindDeferred = deferred
        brokerService?.let { deferred.complete(it) }
        if (!isBound) {
          bind()
        }
        if (!isBound) {
          deferred.completeExceptionally(IllegalStateException("bindService returned false"))
        }
        try {
          deferred.await()
        } catch (e: Exception) {
          // Any exception from the wait is rethrown wrapped as BrokerConnectionException.
          throw BrokerConnectionException("Failed to connect to broker", e)
        }
      }
    }
  }

  /**
   * Unbind from the ChannelBrokerService and close all channels created in this connection.
   */
  fun unbind() {
    // Close all local channels
    localChannels.values.toList().forEach {
      // One failing channel is logged and does not stop the others from closing.
      try {
        it.close()
      } catch (e: Exception) {
        Log.w(TAG, "Error closing channel", e)
      }
    }
    localChannels.clear()

    if (isBound) {
      try {
        context.unbindService(serviceConnection)
      } catch (e: Exception) {
        Log.w(TAG, "Error unbinding from ChannelBrokerService", e)
      }
      // These reset even when unbindService threw, so a later bind() starts from scratch.
      isBound = false
      brokerService = null
    }
  }

  /**
   * Create a new channel in this process.
   *
   * @param capacity The channel buffer capacity
   * @param onBufferOverflow Behavior when buffer is full
   * @return A new channel instance
   */
  inline fun <reified T : ChannelMessage> createChannel(
      capacity: Int = DEFAULT_CAPACITY,
      onBufferOverflow: BufferOverflow = BufferOverflow.THROW,
  ): Channel<T> {
    // The type name here must match the one discoverChannels builds. Both fall back to the JVM
    // name when qualifiedName is null, as for anonymous classes.
    val channelId =
        ChannelId(
            UUID.randomUUID().toString(),
            T::class.qualifiedName ?: T::class.java.name,
            Process.myPid(),
        )

    val channel =
        LocalChannel<T>(
            channelId = channelId,
            broker = this,
            capacity = capacity,
            onBufferOverflow = onBufferOverflow,
        )

    // Tracked so unbind() can close it.
    localChannels[channelId] = channel
    return channel
  }

  /**
   * Discover channels of a specific type available through the broker.
   *
   * @return List of channels matching the type
   */
  inline fun <reified T : ChannelMessage> discoverChannels(): List<Channel<T>> {
    val typeToken = T::class.qualifiedName ?: T::class.java.name
    val channelIds = discoverByType(typeToken)

    // A channel whose lookup throws or returns null is left out instead of failing the whole list.
    return channelIds.mapNotNull { channelId ->
      try {
        lookup(channelId)?.let { messenger -> RemoteChannelProxy<T>(channelId, messenger) }
      } catch (e: Exception) {
        null
      }
    }
  }

  /**
   * Discover channels by capability tag.
   *
   * @param capability The capability to search for
   * @return List of channels with the capability
   */
  @JvmName("discoverByCapabilityTyped")
  inline fun <reified T : ChannelMessage> discoverByCapabilityTyped(
      capability: String
  ): List<Channel<T>> {
    val channelIds = discoverByCapability(capability)

    return channelIds.mapNotNull { channelId ->
      try {
        lookup(channelId)?.let { messenger -> RemoteChannelProxy<T>(channelId, messenger) }
      } catch (e: Exception) {
        null
      }
    }
  }

  /**
   * Non-suspending operations need a connection that already exists. Only resolveChannel waits for
   * one.
   */
  private fun requireBroker(): IChannelBroker {
    return brokerService
        ?: throw BrokerConnectionException("Not connected to broker. Call bind() first.")
  }

  // ChannelBroker interface implementation
  override fun register(channelId: ChannelId, messenger: Messenger, typeToken: String) {
    requireBroker().registerChannel(channelId, messenger, typeToken)
  }

  override fun unregister(channelId: ChannelId) {
    // The safe call lets a channel unregister after a disconnect without throwing. Its local entry
    // is still dropped.
    brokerService?.unregisterChannel(channelId)
    localChannels.remove(channelId)
  }

  override fun lookup(channelId: ChannelId): Messenger? {
    return requireBroker().lookupChannel(channelId)
  }

  override suspend fun <T : ChannelMessage> resolveChannel(ref: ChannelRef<T>): Channel<T>? {
    // Lazily wait for broker connection
    val broker = awaitConnection()

    // Look up the channel's messenger in the broker
    val messenger =
        broker.lookupChannel(ref.channelId)
            ?: throw ChannelResolutionException.notFound(ref.channelId.uuid)

    // Create a remote channel proxy that communicates via this messenger
    return RemoteChannelProxy<T>(ref.channelId, messenger)
  }

  override fun discoverByType(typeToken: String): List<ChannelId> {
    return requireBroker().discoverByType(typeToken)
  }

  override fun discoverByCapability(capability: String): List<ChannelId> {
    return requireBroker().discoverByCapability(capability)
  }

  override fun advertise(channelId: ChannelId, capability: String) {
    requireBroker().advertiseCapability(channelId, capability)
  }

  override fun removeCapability(channelId: ChannelId, capability: String) {
    requireBroker().removeCapability(channelId, capability)
  }

  companion object {
    private const val TAG = "ChannelBrokerConnection"
    /**
     * Default buffer of 64 messages per channel.
     */
    @PublishedApi internal const val DEFAULT_CAPACITY = 64
  }
}
