/*
 * Tests entity and component storage through the dm data model, the read helper and the Sample
 * component. Sample carries one attribute of each kind, so a single write-and-read covers scalars,
 * vectors, colour, pose, entity reference, time, URI, enum and map. Further tests check deletion
 * and reset, component removal, the rules for entity kinds, and the order and throttling of event
 * listeners.
 */
package com.meta.spatial.core

import android.net.Uri
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntityComponentTest : EcsTest() {
  @Test
  fun everyAttributeKindRoundTripsThroughTheStore() {
    val target = Entity.create()
    // A fixed UUID keeps the equality check deterministic.
    val uuid = UUID(0x1234L, 0x5678L)
    val pose = Pose(Vector3(1f, 2f, 3f), Quaternion(0.5f, 0.5f, 0.5f, 0.5f))
    val written =
        Sample(7, 1L shl 40, 1.5f, true, "door", uuid, Vector2(1f, 2f), Vector3(1f, 2f, 3f),
            Vector4(1f, 2f, 3f, 4f), Color4(0.1f, 0.2f, 0.3f, 0.4f), pose, target, 123L,
            Uri.parse("apk:///a.glb"), SampleMode.AUTO)
    // The map attribute is filled before the entity is created, so it is stored along with the
    // other attributes.
    written.map.set("k", 3)
    val e = Entity.create(written)

    val r = read(e)
    assertEquals(listOf(7, 1L shl 40, 1.5f, true, "door", uuid, SampleMode.AUTO, 123L),
        listOf(r.i, r.l, r.f, r.b, r.s, r.u, r.mode, r.t))
    assertEquals(listOf(Vector2(1f, 2f), Vector3(1f, 2f, 3f), Vector4(1f, 2f, 3f, 4f)), listOf(r.v2, r.v3, r.v4))
    assertEquals(Color4(0.1f, 0.2f, 0.3f, 0.4f), r.c4)
    assertEquals(pose, r.p)
    // Entity references are compared by id.
    assertEquals(target.id, r.e.id)
    assertEquals("apk:///a.glb", r.uri.toString())
    assertEquals(3, r.map["k"])

    // Only the changed attribute travels; the others stay as stored.
    r.s = "window"
    // Writing back after changing only s must leave i and mode as stored.
    e.setComponent(r)
    val again = read(e)
    assertEquals(listOf("window", 7, SampleMode.AUTO), listOf(again.s, again.i, again.mode))
    e.setMap(Sample.MAP, hashMapOf("a" to 1, "b" to 2))
    assertEquals(mapOf("a" to 1, "b" to 2), e.getMap<String, Int>(Sample.MAP))
  }

  @Test
  fun deleteFiresTheListenerKeepsDataUntilResetThenPurges() {
    val e = Entity.create(Sample(i = 4))
    val removed = mutableListOf<Long>()
    // The returned holder is kept so the listener can be removed at the end.
    val holder = dm.registerDeleteListener { removed += it }
    e.destroy()
    assertTrue(e.willBeDeleted())
    assertEquals(listOf(e.id), removed)
    assertEquals(listOf(e.id), dm.deleted().map { it.id }.toList())
    // After destroy, the data stays readable until reset.
    assertEquals(4, read(e).i)

    // reset purges deleted entities, so the component is gone and the deleted list is empty.
    dm.reset()
    assertFalse(e.hasComponent<Sample>())
    assertEquals(0, dm.deleted().count())
    dm.removeDeleteListener(holder)
  }

  @Test
  fun removedComponentIsGoneAndReadsFail() {
    val e = Entity.create(Sample(i = 1))
    e.removeComponent<Sample>()
    assertFalse(e.hasComponent<Sample>())
    // Once the pools are cleared, tryGetComponent returns null while getComponent throws.
    dm.clearPools()
    assertNull(e.tryGetComponent<Sample>())
    assertThrows(RuntimeException::class.java) { e.getComponent<Sample>() }
  }

  @Test
  fun entityKindsAndTheNonNetworkedRule() {
    val local = Entity.create()
    val global = Entity.createGlobal()
    val nonNet = Entity.createNonNetworked()
    assertEquals(listOf(true, false, false), listOf(local.isLocal(), local.isGlobal(), local.isNonNetworked()))
    assertTrue(global.isGlobal())
    assertTrue(nonNet.isNonNetworked())
    // A local entity may not reference a non-networked one, but a non-networked entity may
    // reference itself.
    assertThrows(IllegalArgumentException::class.java) { local.setComponent(Sample(e = nonNet)) }
    nonNet.setComponent(Sample(e = nonNet))
  }

  @Test
  fun eventsReachListenersInOrderUntilHandledAndRespectThrottle() {
    val e = Entity.create()
    val calls = mutableListOf<String>()
    e.registerEventListener<EventArgs>("poke") { _, args ->
      calls += "first"
      args.throttleTime = 60_000
    }
    e.registerEventListener<EventArgs>("poke") { _, args ->
      calls += "second"
      args.handled = true
    }
    e.registerEventListener<EventArgs>("poke") { _, _ -> calls += "third" }
    dm.sendEvent(e, "poke", EventArgs("poke", dm))
    dm.sendEvent(e, "poke", EventArgs("poke", dm))
    // An event under another name reaches none of the "poke" listeners.
    dm.sendEvent(e, "other", EventArgs("other", dm))
    // "second" handles the first send, so "third" waits; the throttle set during that send then
    // holds back the first two listeners, and "third" gets the second send.
    assertEquals(listOf("first", "second", "third"), calls)
  }
}
