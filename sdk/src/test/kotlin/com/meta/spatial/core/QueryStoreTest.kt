/*
 * Runs queries against a live DataModel filled with Sample components and checks what they return.
 * It covers filters and sorts on stored values, reads of every attribute kind, change tracking
 * across dm.reset(), parent paths and CachedQuery callbacks. Updates start from read() so that the
 * edited copy holds the stored values.
 */
package com.meta.spatial.core

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueryStoreTest : EcsTest() {
  private fun ids(q: Query) = q.eval().map { it.id }.toList()

  private fun names(q: Query) = q.eval().map { read(it).s }.toList()

  /**
   * Only entities holding Sample are counted, so an entity without components never adds to a
   * total.
   */
  private fun count(filter: FilterBuilder.() -> Unit) =
      Query.where { has(Sample.id) }.filter(filter).eval().count()

  @Test
  fun whereFilterAndSortAreEvaluatedOnStoredValues() {
    val names = listOf("east door", "west door", "window", "East hall")
    names.forEachIndexed { n, s -> Entity.create(Sample(i = n, f = n * 1.5f, s = s)) }
    // An entity with no Sample, which has(Sample.id) must leave out.
    Entity.create()

    val doors =
        Query.where { has(Sample.id) }
            .filter { by(Sample.sData).contains("door") or by(Sample.sData).isEqualToCaseInsensitive("EAST HALL") }
            .sort { with { by(Sample.fData).desc() } }
    // f is n * 1.5, so east door has 0, west door 1.5, window 3 and East hall 4.5. Window fails
    // both tests, and the rest are sorted by f, highest first.
    assertEquals(listOf("East hall", "west door", "east door"), names(doors))
    val page = Query.where { has(Sample.id) }.sort {
      with { by(Sample.sData).ascCaseInsensitive() }
      take(1, 2)
    }
    // Case-insensitive order is east door, East hall, west door, window. take(1, 2) skips one and
    // keeps the next two.
    assertEquals(listOf("East hall", "west door"), names(page))
    // i runs from 0 to 3, and not(i > 1) keeps 0 and 1.
    assertEquals(2, count { not(by(Sample.iData) greaterThan 1) })
    assertEquals(1, count { by(Sample.fData).isEqualTo(3f) and by(Sample.sData).startsWith("win") })
  }

  @Test
  fun filtersReadEveryKindOfValue() {
    val parent = Entity.create()
    val uuid = UUID.randomUUID()
    val pose = Pose(Vector3(0f, 2f, 0f))
    Entity.create(Sample(v3 = Vector3(3f, 0f, 0f), u = uuid, p = pose, e = parent).apply { map.set("k", 1) })
    Entity.create(Sample(v3 = Vector3(1f, 0f, 0f)))
    Entity.createNonNetworked().setComponent(Sample())
    assertEquals(1, count { by(Sample.v3Data).byX() greaterThanOrEqualTo 2f })
    assertEquals(1, count { by(Sample.uData) isEqualTo uuid })
    assertEquals(1, count { by(Sample.pData).byPositionY().greaterThan(1f) })
    assertEquals(1, count { by(Sample.eData).isEqualTo(parent) })
    assertEquals(1, count { by(Sample.mapData).containsKey("k") })
    // isLocal matches all three Sample entities here, not only the one made with
    // createNonNetworked.
    assertEquals(3, count { isLocal() })
  }

  @Test
  fun changedHoldsForOneFrameAndChangedSinceAcrossFrames() {
    val a = Entity.create(Sample(i = 1))
    val b = Entity.create(Sample(i = 2))
    val changed = Query.where { changed(Sample.id) }
    assertEquals(listOf(a.id, b.id), ids(changed))
    // reset ends the frame, so changed() no longer sees the creations.
    dm.reset()
    assertTrue(ids(changed).isEmpty())

    // Taken before b's update, so only b has changed since this version.
    val since = dm.getLastUpdateVersion()
    b.setComponent(read(b).apply { i = 5 })
    assertEquals(listOf(b.id), ids(changed))
    dm.reset()
    assertEquals(listOf(b.id), ids(Query.where { has(Sample.id) and changedSince(Sample.id, since) }))
    assertEquals(listOf(a.id, b.id), ids(Query.where { hasChangedSince(intArrayOf(Sample.id), 0UL) }))
    assertTrue(ids(Query.where { changedSince(Sample.id, dm.getLastUpdateVersion()) }).isEmpty())
  }

  @Test
  fun childrenAndPathsFollowEntityAttributes() {
    val root = Entity.create(Sample(s = "root"))
    val a = Entity.create(Sample(e = root, s = "a"))
    val b = Entity.create(Sample(e = a, s = "b"))
    // A second child of a, also named b. The path resolves to the one created first.
    Entity.create(Sample(e = a, s = "b"))
    // Only direct children count, so the b entities under a are not returned for root.
    assertEquals(listOf(a.id), ids(Query.where { childrenOf(root, Sample.E) }))
    assertEquals(listOf(a.id), root.childrenOfAttrId(Sample.E).map { it.id }.toList())
    assertEquals(b.id, dm.findByPath(root.id, Sample.E, Sample.S, arrayOf("a", "b")))
    assertEquals(0L, dm.findByPath(root.id, Sample.E, Sample.S, arrayOf("a", "c")))
  }

  @Test
  fun cachedQueryFollowsAddsUpdatesFilterMissesAndDeletes() {
    val a = Entity.create(Sample(i = 1))
    val events = mutableListOf<String>()
    val cq =
        CachedQuery.create(dm) { where { has(Sample.id) }.filter { by(Sample.iData) greaterThan 0 } }
            .onAdd { events += "add ${it.id}"; true }
            .onUpdate { events += "update ${it.id}"; true }
            .onDelete { events += "delete ${it.id}" }
    assertEquals(listOf(a.id), cq.get().map { it.id })

    val b = Entity.create(Sample(i = 2))
    a.setComponent(read(a).apply { i = 3 })
    assertEquals(setOf(a.id, b.id), cq.get().map { it.id }.toSet())

    // b now fails the filter while it is still alive, and this fires onDelete just as a destroy
    // does.
    b.setComponent(read(b).apply { i = 0 })
    a.destroy()
    assertTrue(cq.get().isEmpty())
    // b's arrival is an add, not an update, and the events follow the order of the changes.
    assertEquals(
        listOf("add ${a.id}", "update ${a.id}", "add ${b.id}", "delete ${a.id}", "delete ${b.id}"),
        events,
    )
    cq.dispose()
  }
}
