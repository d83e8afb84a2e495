package com.meta.spatial.channels.routing

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.impl.InProcessChannel
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Respond on the original caller's channel.
 */
public suspend fun <Response : Any> EntityRequest<Response>.respond(response: Response) {
  val channel = responseChannel?.resolve()
  channel?.send(response) ?: error("No response channel on request")
}

/**
 * Try to respond without blocking.
 */
public fun <Response : Any> EntityRequest<Response>.tryRespond(response: Response): Boolean {
  val channel = responseChannel?.resolve() ?: return false
  return channel.trySend(response)
}

/**
 * Request/response channel pair.
 *
 * The response channel is created per-request.
 */
public suspend inline fun <reified Req : EntityRequest<Resp>, reified Resp : Any> ObjectChannel<Req>.requestResponse(
    request: Req,
    timeout: Duration = 30.toDuration(DurationUnit.SECONDS),
): Resp {
  // Create dedicated response channel for THIS request
  val responseTypeName = Resp::class.qualifiedName ?: Resp::class.java.name
  // Capacity 0 with SUSPEND makes a rendezvous, so the responder's send suspends until this caller
  // receives, and only the first response is taken.
  val responseChannel =
      InProcessChannel<Resp>(
          typeToken = responseTypeName,
          capacity = 0,
          onBufferOverflow = BufferOverflow.SUSPEND,
      )

  try {
    // Attach the response channel reference
    val requestWithChannel =
        request.withResponseChannel(responseChannel.toRef()) as Req

    // Send request
    send(requestWithChannel)

    // Wait for the single response
    return withTimeout(timeout) {
      // The timeout covers only this wait, not the send above, which can suspend for as long as
      // the target channel stays full.
      responseChannel.receive()
    }
  } catch (e: TimeoutCancellationException) {
    // Only the timeout is wrapped, with the cause kept; other exceptions pass through unchanged.
    throw RequestTimeoutException("Request timed out after $timeout for entity ${request.targetEntityId}", e)
  } finally {
    // This runs on success, timeout and any other failure, so the per-request channel is always
    // closed before the call returns.
    responseChannel.close()
  }
}

/**
 * Request/response into a routed channel.
 */
public suspend inline fun <reified Req : EntityRequest<Resp>, reified Resp : Any> EntityRouter<Req>.requestResponse(
    entityId: Long,
    request: Req,
    timeout: Duration = 30.toDuration(DurationUnit.SECONDS),
): Resp {
  // This uses get only, so a factory set with setFactory is never invoked here.
  val channel = get(entityId) ?: throw NoRouteException("No route for entity $entityId")
  return channel.requestResponse(request, timeout)
}
