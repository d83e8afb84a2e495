/*
 * Wraps a kotlinx coroutines Channel so objects move between coroutines of one process as plain
 * references, mapping this module's BufferOverflow policy onto the underlying channel.
 * Construction registers the instance in InProcessRegistry under its type token, and close
 * unregisters it at most once. A ReentrantLock and a volatile closed flag order sends against
 * close, but the lock is never held across a suspending send. Receiving and the Flow view read the
 * internal channel directly.
 */
package com.meta.spatial.channels.impl

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.InProcessRegistry
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Channel for in-process communication.
 *
 * Uses a direct transfer path with no serialization - the object is
 * passed by reference on the heap.
 */
class InProcessChannel<T : Any>(
    override val id: String = UUID.randomUUID().toString(),
    private val typeToken: String,
    private val capacity: Int = 64,
    private val onBufferOverflow: BufferOverflow = BufferOverflow.THROW
) : ObjectChannel<T> {

    /**
     * True for capacity 0 whatever policy was given, so send skips the THROW path and a rendezvous
     * channel built with THROW suspends instead of throwing.
     */
    val isRendezvous: Boolean = capacity == 0

    /**
     * Capacity 0 is tested first, so for example capacity 0 with DROP_OLDEST still yields a plain
     * rendezvous channel.
     */
    private val internalChannel: Channel<T> = when {
        capacity == 0 -> {
            // Rendezvous channel - sender suspends until receiver takes it
            Channel(capacity = 0)
        }

        onBufferOverflow == BufferOverflow.SUSPEND -> {
            // Suspending buffered channel - sender suspends when buffer is full
            Channel(capacity = capacity)
        }

        // With either drop policy the kotlinx channel never suspends a send: a full buffer
        // discards the oldest buffered element or the new one.
        onBufferOverflow == BufferOverflow.DROP_OLDEST -> {
            Channel(
                capacity = capacity,
                onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
            )
        }

        onBufferOverflow == BufferOverflow.DROP_LATEST -> {
            Channel(
                capacity = capacity,
                onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_LATEST
            )
        }

        else -> {
            // THROW behavior - we will implement this via trySend
            Channel(capacity = capacity)
        }
    }

    /**
     * Also true once close has set the flag.
     */
    override val isClosedForSend: Boolean get() = closed || internalChannel.isClosedForSend
    /**
     * Becomes true only after close and once every buffered element has been received.
     */
    override val isClosedForReceive: Boolean get() = internalChannel.isClosedForReceive

    /**
     * Volatile because send re-reads it after releasing the lock and the getters read it without
     * locking.
     */
    @Volatile
    private var closed: Boolean = false

    private val lock = ReentrantLock()

    init {
        InProcessRegistry.register(this, typeToken)
    }

    override suspend fun send(value: T) {
        lock.withLock {
            if (closed) {
                throw ChannelClosedException("Cannot send on closed channel: $id")
            }

            // For THROW behavior (only applies to buffered channels), we need special handling
            if (!isRendezvous && onBufferOverflow == BufferOverflow.THROW) {
                // The non-suspending trySend keeps the lock short; with capacity 2 and two unread
                // elements it fails, giving ChannelFullException.
                val result = internalChannel.trySend(value)
                if (result.isSuccess) return

                if (result.isClosed) {
                    throw ChannelClosedException("Channel closed: $id")
                }

                throw ChannelFullException("Channel buffer full: $id")
            }
        }

        // For rendezvous or SUSPEND, use suspending send (outside lock to avoid deadlock).
        // Re-check closed state: another thread may have closed the channel after
        // the lock was released.
        if (!isRendezvous && onBufferOverflow == BufferOverflow.THROW) {
            return // Already handled above
        }

        // Rechecks because close may run after the locked block; a close after this check surfaces
        // at the catch below.
        if (closed) {
            throw ChannelClosedException("Cannot send on closed channel: $id")
        }
        try {
            internalChannel.send(value)
        } catch (e: ClosedSendChannelException) {
            throw ChannelClosedException("Channel closed: $id", e)
        }
    }

    /**
     * Reports closed or full as false instead of throwing, whatever the overflow policy.
     */
    override fun trySend(value: T): Boolean {
        return lock.withLock {
            if (closed) return false
            internalChannel.trySend(value).isSuccess
        }
    }

    /**
     * Still returns buffered elements after close; throws only once the buffer is drained.
     */
    override suspend fun receive(): T {
        try {
            return internalChannel.receive()
        } catch (e: ClosedReceiveChannelException) {
            throw ChannelClosedException("Channel closed: $id", e)
        }
    }

    override fun tryReceive(): T? {
        return internalChannel.tryReceive().getOrNull()
    }

    /**
     * Each element reaches only one receiver, so collectors compete with receive calls; the Flow
     * completes after close drains it.
     */
    override fun asFlow(): Flow<T> = internalChannel.receiveAsFlow()

    /**
     * The flag makes repeated calls no-ops.
     */
    override fun close() {
        lock.withLock {
            if (!closed) {
                closed = true
                internalChannel.close()
                InProcessRegistry.unregister(id)
            }
        }
    }

    override fun toRef(): ObjectChannelRef<T> = ObjectChannelRef(id)

    companion object {
        // The type token is the qualified class name, falling back to the JVM name for local or
        // anonymous classes, which have none.
        inline fun <reified T : Any> create(
            capacity: Int = 64,
            onBufferOverflow: BufferOverflow = BufferOverflow.THROW
        ): InProcessChannel<T> {
            val typeToken = T::class.qualifiedName ?: T::class.java.name
            return InProcessChannel(
                typeToken = typeToken,
                capacity = capacity,
                onBufferOverflow = onBufferOverflow
            )
        }

        inline fun <reified T : Any> createRendezvous(): InProcessChannel<T> {
            val typeToken = T::class.qualifiedName ?: T::class.java.name
            return InProcessChannel(
                typeToken = typeToken,
                capacity = 0,
                onBufferOverflow = BufferOverflow.SUSPEND
            )
        }
    }
}
