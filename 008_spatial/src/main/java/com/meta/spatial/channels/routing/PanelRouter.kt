package com.meta.spatial.channels.routing

import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import com.meta.spatial.channels.ObjectChannels
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Central router for typed commands to panel entities.
 *
 * Provides type-safe routing by maintaining separate EntityRouter instances
 * for each command type.
 *
 * Usage:
 * ```
 * val router = PanelRouter()
 *
 * // Register panel with typed channel
 * val cmdChannel = ObjectChannels.createRendezvous<ProductCommand>()
 * val unregister = router.register(panelEntityId, cmdChannel)
 *
 * // Send typed command
 * router.send(panelEntityId, ProductCommand.SetTab("wip"))
 *
 * // Request/response with timeout
 * val count: Int = router.request(panelEntityId, GetCommand.GetCount)
 *
 * // Cleanup when panel destroyed
 * unregister()
 * ```
 */
class PanelRouter {

    // Typed routers, one per command type
    @PublishedApi
    internal val routers = ConcurrentHashMap<KClass<*>, EntityRouter<*>>()

    /**
     * Get or create a typed router for command type T.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> router(): EntityRouter<T> {
        // Keyed by the erased class, so generic command types such as List<A> and List<B> share
        // one router. The unchecked cast holds only because each KClass maps to a router created
        // for that same T. computeIfAbsent makes concurrent callers get the same instance.
        return routers.computeIfAbsent(T::class) {
            EntityRouter<T>()
        } as EntityRouter<T>
    }

    // =========================================================================
    // Panel Registration
    // =========================================================================

    /**
     * Register a channel for a panel entity to receive commands of type T.
     * @return Unregister function - call when panel is destroyed
     */
    inline fun <reified T : Any> register(entityId: Long, channel: ObjectChannel<T>): () -> Unit {
        // Routes are per command type, so one entity can hold separate channels for different T
        // without them replacing each other.
        return router<T>().register(entityId, channel)
    }

    /**
     * Unregister the command channel for an entity.
     */
    inline fun <reified T : Any> unregister(entityId: Long) {
        router<T>().unregister(entityId)
    }

    /**
     * Get the channel for an entity if registered.
     */
    inline fun <reified T : Any> get(entityId: Long): ObjectChannel<T>? {
        return router<T>().get(entityId)
    }

    // =========================================================================
    // Command Delivery
    // =========================================================================

    /**
     * Send a typed command to a panel entity.
     */
    suspend inline fun <reified T : Any> send(entityId: Long, command: T) {
        router<T>().send(entityId, command)
    }

    /**
     * Try to send a command without suspending.
     * @return whether the command was sent
     */
    inline fun <reified T : Any> trySend(entityId: Long, command: T): Boolean {
        return router<T>().trySend(entityId, command)
    }

    // =========================================================================
    // Request/Response
    // =========================================================================

    /**
     * Send a request to a panel entity and wait for a typed response.
     *
     * Creates a temporary response channel, sends the request, and waits for response.
     * The channel is automatically closed after receiving the response or timeout.
     *
     * @throws NoRouteException if no panel registered for the target entity
     * @throws RequestTimeoutException if the panel doesn't respond within timeout
     */
    suspend inline fun <reified Req : EntityRequest<Resp>, reified Resp : Any> request(
        entityId: Long,
        request: Req,
        timeout: Duration = 30.toDuration(DurationUnit.SECONDS)
    ): Resp {
        // The lookup uses the static Req class, so the panel must have registered under exactly
        // that type. A supertype registration finds no route.
        val requestRouter = router<Req>()
        val panelChannel = requestRouter.get(entityId)
            ?: throw NoRouteException("No route for entity $entityId")

        // Create temporary response channel
        val responseChannel = ObjectChannels.createRendezvous<Resp>()

        // The try begins after the response channel exists, so the finally closes it whether send
        // fails, the wait times out, or a response arrives.
        try {
            // Send request with response channel ref
            @Suppress("UNCHECKED_CAST")
            val reqWithChannel = request.withResponseChannel(responseChannel.toRef()) as Req
            // Only the wait for the response is bounded by the timeout. This send sits outside
            // withTimeout.
            panelChannel.send(reqWithChannel)

            // Wait for response with fail-fast timeout
            return withTimeout(timeout) {
                responseChannel.receive()
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so it is rethrown as
            // RequestTimeoutException and not passed on as plain cancellation.
            throw RequestTimeoutException("Request timed out after $timeout for entity ${request.targetEntityId}", e)
        } finally {
            responseChannel.close()
        }
    }

    // =========================================================================
    // Query
    // =========================================================================

    /**
     * Check if a panel is registered and ready for commands of type T.
     */
    inline fun <reified T : Any> hasPanel(entityId: Long): Boolean {
        return router<T>().hasRoute(entityId)
    }

    /**
     * Get a reference to an entity's channel.
     */
    inline fun <reified T : Any> getRef(entityId: Long): ObjectChannelRef<T>? {
        return router<T>().getRef(entityId)
    }

    /**
     * Clear all routes for a given command type.
     */
    inline fun <reified T : Any> clearType() {
        router<T>().clear()
    }

    /**
     * Clear all routes across all command types.
     */
    fun clearAll() {
        // Each router is emptied before the map is dropped, so code still holding a router
        // obtained earlier also sees no routes. Later calls create fresh routers.
        routers.values.forEach { it.clear() }
        routers.clear()
    }

    companion object {
        /** Default router instance. */
        val default = PanelRouter()
    }
}
