/*
 * Tests ChannelBrokerConnection against a ChannelBrokerService that Robolectric serves inside the
 * same process. serveBroker creates the service, takes its binder and registers it for bind
 * requests to that component, so that connect()'s bind() reaches it. idle() runs the main looper
 * so binding callbacks and queued sends take effect. The tests cover a two-way exchange between
 * two connections, unbinding, creating a channel without a broker, and Parcel round trips.
 */
package com.meta.spatial.channels

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import com.meta.spatial.channels.exceptions.BrokerConnectionException
import com.meta.spatial.channels.select.selectChannel
import com.meta.spatial.uiunderstanding.crossprocess.CrossProcessUiCommand
import com.meta.spatial.uiunderstanding.crossprocess.CrossProcessUiMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelBrokerTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun connect(): ChannelBrokerConnection = ChannelBrokerConnection(app).apply { bind() }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun serveBroker() {
    // The binder comes from the service's own onBind, so bind requests reach the real broker code.
    val binder = Robolectric.buildService(ChannelBrokerService::class.java).create().get().onBind(Intent())
    shadowOf(app)
        .setComponentNameAndServiceForBindService(
            ComponentName(app, ChannelBrokerService::class.java), binder)
  }

  /** Sends the way RemoteChannelProxy expects: from a coroutine the main looper runs. */
  private fun <T : ChannelMessage> post(channel: Channel<T>, message: T) {
    // Under Robolectric, Dispatchers.Main posts to the main looper, so the send runs only when
    // idle() drains it.
    CoroutineScope(Dispatchers.Main).launch { channel.send(message) }
    idle()
  }

  @Test
  fun twoPartiesExchangeMessagesThroughTheBoundBroker() {
    serveBroker()
    val ui = connect()
    val main = connect()
    // Idling after both connections lets binding complete before any channel is created.
    idle()

    // The :app side owns the inbox; the :composable side finds it by type and registers itself
    // with a channel for commands coming back.
    val inbox = main.createChannel<CrossProcessUiMessage>()
    val commands = ui.createChannel<CrossProcessUiCommand>()
    // The ui side finds main's inbox by message type alone; single() fails unless exactly one such
    // channel is found.
    post(ui.discoverChannels<CrossProcessUiMessage>().single(),
        CrossProcessUiMessage.Registration("panel", commands.toRef()))

    // The timeout turns a lost message into a failure instead of a hung test.
    val registration = runBlocking { withTimeout(5_000) { inbox.receive() } }
    val reply = runBlocking {
      (registration as CrossProcessUiMessage.Registration).responseChannel!!.resolve(main)!!
    }
    post(reply, CrossProcessUiCommand.SetEnabled(false))

    var received: CrossProcessUiCommand? = null
    // A select with one branch waits until the command arrives.
    runBlocking { withTimeout(5_000) { selectChannel { onReceive(commands) { received = it } } } }
    assertEquals(CrossProcessUiCommand.SetEnabled(false), received)
  }

  @Test
  fun unbindClosesEveryLocalChannel() {
    serveBroker()
    val main = connect()
    idle()
    val channels = List(2) { main.createChannel<CrossProcessUiMessage>() }
    main.unbind()
    // Unbinding closes every channel this connection created.
    assertTrue(channels.all { it.isClosedForSend })
    assertFalse(main.isConnected())
  }

  @Test
  fun channelsNeedABoundBroker() {
    assertThrows(BrokerConnectionException::class.java) {
      // Without bind(), creating a channel must throw.
      ChannelBrokerConnection(app).createChannel<CrossProcessUiMessage>()
    }
  }

  @Test
  fun messagesSurviveParcelling() {
    val data =
        CrossProcessUiMessage.InteractionData(
            "panel", longArrayOf(1, 2), intArrayOf(0, 0, 10, 10, 5, 5, 8, 8), booleanArrayOf(true, false), 100, 50)
    val ref = ChannelRef<CrossProcessUiCommand>(ChannelId("u", "t", 7))
    val parcel = Parcel.obtain()
    parcel.writeParcelable(data, 0)
    parcel.writeParcelable(ref, 0)
    // Rewinding to the start lets the values be read back in the order they were written.
    parcel.setDataPosition(0)

    // Equality compares the arrays by content, so a faithful copy is equal.
    assertEquals(data, parcel.readParcelable<CrossProcessUiMessage>(javaClass.classLoader))
    assertEquals(ref, parcel.readParcelable<ChannelRef<*>>(javaClass.classLoader))
    parcel.recycle()
  }
}
