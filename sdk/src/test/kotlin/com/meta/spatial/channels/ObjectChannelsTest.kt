/*
 * Tests the in-process object channels and the helpers built on them: PanelRouter requests keyed
 * by entity id, overflow policies, close semantics, select, and the fan-in, pipe and fan-out
 * patterns. Background workers run in a scope on Dispatchers.Default with a SupervisorJob, so a
 * failing child does not cancel its siblings. The scope is cancelled after each test to stop
 * leftover workers. run wraps each blocking step in a 5 s timeout so a stuck channel fails the
 * test rather than hanging it.
 */
package com.meta.spatial.channels

import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import com.meta.spatial.channels.patterns.fanIn
import com.meta.spatial.channels.patterns.fanOutIndexed
import com.meta.spatial.channels.patterns.pipe
import com.meta.spatial.channels.routing.EntityRequest
import com.meta.spatial.channels.routing.NoRouteException
import com.meta.spatial.channels.routing.PanelRouter
import com.meta.spatial.channels.routing.RequestTimeoutException
import com.meta.spatial.channels.routing.respond
import com.meta.spatial.channels.select.selectObjectChannel
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ObjectChannelsTest {
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

  @After fun tearDown() = scope.cancel()

  private fun <T> run(block: suspend () -> T): T = runBlocking { withTimeout(5_000) { block() } }

  /**
   * A request aimed at an entity. withResponseChannel returns a copy carrying the reply channel,
   * which is how the router attaches one before delivery.
   */
  data class GetTitle(
      override val targetEntityId: Long,
      override val responseChannel: ObjectChannelRef<String>? = null,
  ) : EntityRequest<String> {
    override fun withResponseChannel(channel: ObjectChannelRef<String>) = copy(responseChannel = channel)
  }

  @Test
  fun panelAnswersARoutedRequest() {
    val router = PanelRouter()
    val panelInbox = ObjectChannels.create<GetTitle>()
    router.register(42L, panelInbox)
    // The panel-side worker takes one request and answers it through respond.
    scope.launch { panelInbox.receive().let { it.respond("Title of ${it.targetEntityId}") } }

    // request needs both the request type and the response type as type arguments.
    assertEquals("Title of 42", run { router.request<GetTitle, String>(42L, GetTitle(42L)) })
  }

  @Test
  fun routingErrors() {
    val router = PanelRouter()
    // With nothing registered for id 7, send throws and trySend returns false.
    assertThrows(NoRouteException::class.java) { run { router.send(7L, "hello") } }
    assertFalse(router.trySend(7L, "hello"))

    // A registered panel that never answers times out, and its response channel is closed.
    router.register(1L, ObjectChannels.create<GetTitle>())
    assertThrows(RequestTimeoutException::class.java) {
      run { router.request<GetTitle, String>(1L, GetTitle(1L), timeout = 50.milliseconds) }
    }
    // The unanswered request is still in the inbox, and its reply ref no longer resolves.
    val sent = router.get<GetTitle>(1L)!!.tryReceive()!!
    assertNull(sent.responseChannel!!.resolve())
  }

  @Test
  fun overflowPolicies() {
    val strict = ObjectChannels.create<Int>(capacity = 1)
    run { strict.send(1) }
    // With capacity 1 already used, send throws ChannelFullException instead of suspending.
    assertThrows(ChannelFullException::class.java) { run { strict.send(2) } }
    assertFalse(strict.trySend(2))

    // DROP_OLDEST traced: sending 1, 2, 3 into capacity 2 all succeed; 1 is dropped, so 2 and 3
    // remain.
    val latest = ObjectChannels.create<Int>(capacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    (1..3).forEach { assertTrue(latest.trySend(it)) }
    assertEquals(listOf(2, 3), listOf(latest.tryReceive(), latest.tryReceive()))
  }

  @Test
  fun closingDrainsThenFailsAndUnregisters() {
    val channel = ObjectChannels.create<String>()
    run { channel.send("last") }
    channel.close()

    // A closed channel still holding a buffered item is not yet closed for receive.
    assertFalse(channel.isClosedForReceive)
    assertThrows(ChannelClosedException::class.java) { run { channel.send("more") } }
    assertEquals("last", run { channel.receive() })
    assertThrows(ChannelClosedException::class.java) { run { channel.receive() } }
    // Once closed, the channel's ref no longer resolves.
    assertNull(channel.toRef().resolve())
  }

  @Test
  fun selectRunsTheHandlerOfTheChannelThatReceives() {
    val quiet = ObjectChannels.create<Int>()
    val busy = ObjectChannels.create<String>()
    // Only busy holds an item, so select must run busy's handler.
    busy.trySend("ping")
    var got: Any? = null
    run { selectObjectChannel { onReceive(quiet) { got = it }; onReceive(busy) { got = it } } }
    assertEquals("ping", got)
  }

  @Test
  fun fanInMergesAndFanOutSpreadsWork() {
    val a = ObjectChannels.create<Int>()
    val b = ObjectChannels.create<Int>()
    // fanIn merges a and b; pipe multiplies each value by 10. Arrival order across the sources is
    // not fixed, so the values are compared as a set.
    val merged = listOf(a, b).fanIn(scope).pipe(scope) { it * 10 }
    a.trySend(1)
    b.trySend(2)
    assertEquals(setOf(10, 20), run { setOf(merged.receive(), merged.receive()) })
    // Once every source is closed and drained, the merged channel closes too.
    val single = ObjectChannels.create<Int>()
    val joined = listOf(single).fanIn(scope)
    single.trySend(3)
    single.close()
    assertEquals(3, run { joined.receive() })
    assertThrows(ChannelClosedException::class.java) { run { joined.receive() } }

    val work = ObjectChannels.create<Int>()
    val done = ObjectChannels.create<Pair<Int, Int>>()
    // Two workers, indexed 0 and 1, share the items, and each item goes to one worker.
    work.fanOutIndexed(2, scope) { worker, item -> done.send(worker to item) }
    (1..4).forEach { work.trySend(it) }
    val results = run { List(4) { done.receive() } }
    // Workers run concurrently, so items are sorted before comparing, and each worker index is
    // only checked to lie in range.
    assertEquals(listOf(1, 2, 3, 4), results.map { it.second }.sorted())
    assertTrue(results.all { it.first in 0..1 })
  }
}
