// Stand-in for the native data-model store (the library behind DataModel's and GlobalLastUpdate's
// `external fun`s). It keeps entities, typed attribute values, per-key version tables, change
// tracking and queries in memory, as the Kotlin side of DataModel expects them.
package com.meta.spatial.stubs.engine

import java.lang.Long.compareUnsigned
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicLong

/** The process-wide change counter behind GlobalLastUpdate: one long at offset 0. */
object GlobalCounter {
  val buffer: ByteBuffer =
      ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).apply { putLong(0, 1L) }

  @Synchronized
  fun incAndGet(): Long {
    val v = buffer.getLong(0) + 1
    buffer.putLong(0, v)
    return v
  }

  fun get(): Long = buffer.getLong(0)
}

/** Handles for stores, filters and plain engine objects: unique and non-zero. */
object Handles {
  private val next = AtomicLong(0x1000)

  fun next(): Long = next.incrementAndGet()
}

/**
 * One version table: a 32-byte header (capacity @0, shift @16) and `capacity` 16-byte slots
 * `{entityId, version}`, open addressing with linear probing, as SharedVersionTableReader reads it.
 * Growing replaces the buffer and bumps the generation at offset 0 of [generation].
 */
class VersionTable {
  val generation: ByteBuffer = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder())
  var buffer: ByteBuffer = alloc(16)
    private set
  private var capacity = 16
  private var used = 0

  private fun alloc(cap: Int): ByteBuffer {
    val b = ByteBuffer.allocate(HEADER + cap * SLOT).order(ByteOrder.nativeOrder())
    b.putLong(0, cap.toLong())
    b.putLong(16, (64 - Integer.numberOfTrailingZeros(cap)).toLong())
    return b
  }

  private fun slot(buf: ByteBuffer, cap: Int, id: Long): Int {
    val shift = 64 - Integer.numberOfTrailingZeros(cap)
    var idx = ((id * HASH) ushr shift).toInt()
    while (true) {
      val e = buf.getLong(HEADER + idx * SLOT)
      if (e == id || e == 0L) return idx
      idx = (idx + 1) and (cap - 1)
    }
  }

  fun get(id: Long): Long {
    val off = HEADER + slot(buffer, capacity, id) * SLOT
    return if (buffer.getLong(off) == id) buffer.getLong(off + 8) else 0L
  }

  fun put(id: Long, version: Long) {
    if (id == 0L) return
    var off = HEADER + slot(buffer, capacity, id) * SLOT
    if (buffer.getLong(off) != id) {
      if (version == 0L) return
      if ((used + 1) * 2 > capacity) {
        grow()
        off = HEADER + slot(buffer, capacity, id) * SLOT
      }
      buffer.putLong(off, id)
      used++
    }
    buffer.putLong(off + 8, version)
  }

  private fun grow() {
    val cap = capacity * 2
    val nb = alloc(cap)
    var n = 0
    for (i in 0 until capacity) {
      val id = buffer.getLong(HEADER + i * SLOT)
      val v = buffer.getLong(HEADER + i * SLOT + 8)
      // Entries removed earlier (version 0) are dropped here.
      if (id != 0L && v != 0L) {
        val o = HEADER + slot(nb, cap, id) * SLOT
        nb.putLong(o, id)
        nb.putLong(o + 8, v)
        n++
      }
    }
    buffer = nb
    capacity = cap
    used = n
    generation.putLong(0, generation.getLong(0) + 1)
  }

  companion object {
    const val HEADER = 32
    const val SLOT = 16
    const val HASH = -7046029254386353131L
  }
}

/** Type codes, as AttributePrimitive.ordinal. */
object AttrType {
  const val INT = 1
  const val LONG = 2
  const val FLOAT = 3
  const val STRING = 4
  const val UUID = 5
  const val VECTOR2 = 6
  const val VECTOR3 = 7
  const val VECTOR4 = 8
  const val POSE = 9
  const val TUPLE = 10
  const val MAP = 11
  const val ENTITY = 12
  const val TIME = 13
  const val URI = 14
  const val IS_LOCAL = 100

  fun floatCount(type: Int): Int =
      when (type) {
        FLOAT -> 1
        VECTOR2 -> 2
        VECTOR3 -> 3
        VECTOR4 -> 4
        POSE -> 7
        else -> 0
      }
}

/** A filter program with its value lists, as built by FilterBuilder. */
class FilterProgram(
    val code: IntArray,
    val ints: IntArray?,
    val longs: LongArray?,
    val floats: FloatArray?,
    val strings: Array<String>?,
)

class DataModelStore(val handle: Long, val clientId: Long) {
  class Ent(val id: Long, val kind: Int, val local: Boolean) {
    var deleted = false
    val values = HashMap<Int, Any>()
  }

  /** Marker value for keys that carry no value (component ids). */
  private object Present

  val entities = TreeMap<Long, Ent>()
  private val tables = HashMap<Int, VersionTable>()
  private val changedThisFrame = HashMap<Int, MutableSet<Long>>()
  private val deletedThisFrame = LinkedHashSet<Long>()
  /** Removals of keys and entities, for the *WithRemoval queries: (entity, key or 0, version). */
  private val removals = ArrayList<LongArray>()
  private val dependents = HashMap<Int, MutableSet<Int>>()
  val linkedAttributes = HashSet<Int>()
  val metadata = HashMap<Int, IntArray>()
  var deleteCallback: ((Long) -> Unit)? = null

  var attributeWrites = 0
  var attributeWriteSkips = 0
  var attributeReads = 0
  var attributeReadSkips = 0
  var componentWriteSkips = 0

  fun table(key: Int): VersionTable = tables.getOrPut(key) { VersionTable() }

  fun version(key: Int, id: Long): Long = tables[key]?.get(id) ?: 0L

  private fun markChanged(key: Int, id: Long, v: Long) {
    table(key).put(id, v)
    changedThisFrame.getOrPut(key) { LinkedHashSet() }.add(id)
  }

  // ---------------- entities ----------------

  fun createEntity(kind: Int): Long {
    val id = nextEntityId.incrementAndGet()
    entities[id] = Ent(id, kind, true)
    return id
  }

  /** An id not created here (for example replicated) is kept as a non-local entity. */
  fun ent(id: Long, createAs: Boolean = true): Ent? {
    if (id == 0L) return null
    return entities[id] ?: if (createAs) Ent(id, KIND_LOCAL, true).also { entities[id] = it } else null
  }

  fun deleteEntity(id: Long) {
    val e = entities[id] ?: return
    if (e.deleted) return
    e.deleted = true
    deletedThisFrame.add(id)
    removals.add(longArrayOf(id, 0L, GlobalCounter.incAndGet()))
    deleteCallback?.invoke(id)
  }

  fun deleted(): LongArray? = if (deletedThisFrame.isEmpty()) null else deletedThisFrame.toLongArray()

  /** The per-frame boundary: change sets are cleared and entities deleted this frame are purged. */
  fun reset() {
    for (id in deletedThisFrame) {
      val e = entities.remove(id) ?: continue
      for (key in e.values.keys) tables[key]?.put(id, 0L)
    }
    deletedThisFrame.clear()
    changedThisFrame.clear()
  }

  fun hasKey(id: Long, key: Int): Boolean = entities[id]?.values?.containsKey(key) == true

  fun removeKeys(id: Long, keys: IntArray) {
    val e = entities[id] ?: return
    val v = GlobalCounter.incAndGet()
    for (k in keys) {
      if (e.values.remove(k) != null) {
        tables[k]?.put(id, 0L)
        removals.add(longArrayOf(id, k.toLong(), v))
      }
    }
  }

  fun registerDependent(changing: Int, dependent: Int) {
    dependents.getOrPut(changing) { LinkedHashSet() }.add(dependent)
  }

  private fun applyDependents(e: Ent, key: Int, v: Long) {
    dependents[key]?.forEach { d -> if (e.values.containsKey(d)) markChanged(d, e.id, v) }
  }

  fun bumpComponent(id: Long, comp: Int) {
    val e = entities[id] ?: return
    val v = GlobalCounter.incAndGet()
    markChanged(comp, id, v)
    applyDependents(e, comp, v)
  }

  // ---------------- component data ----------------

  /** Unpacks the changed attributes (bits of [mask]) and stores them; returns the new timestamp. */
  fun write(
      id: Long,
      count: Int,
      attributes: IntArray,
      types: IntArray,
      f: FloatArray,
      i: IntArray,
      l: LongArray,
      o: Array<Any?>,
      componentId: Int,
      versions: LongArray,
      mask: Long,
  ): Long {
    val e = ent(id)!!
    val v = GlobalCounter.incAndGet()
    var fi = 0
    var ii = 0
    var li = 0
    var oi = 0
    for (a in 0 until count) {
      if (mask and (1L shl a) == 0L) {
        attributeWriteSkips++
        continue
      }
      val type = types[a]
      val value: Any =
          when (type) {
            AttrType.FLOAT -> f[fi++]
            AttrType.VECTOR2, AttrType.VECTOR3, AttrType.VECTOR4, AttrType.POSE -> {
              val n = AttrType.floatCount(type)
              f.copyOfRange(fi, fi + n).also { fi += n }
            }
            AttrType.INT -> i[ii++]
            AttrType.LONG, AttrType.TIME, AttrType.ENTITY -> l[li++]
            AttrType.UUID -> longArrayOf(l[li++], l[li++])
            AttrType.STRING, AttrType.TUPLE, AttrType.URI -> o[oi++] ?: ""
            AttrType.MAP -> mapOf(o[oi++])
            else -> Present
          }
      e.values[attributes[a]] = value
      markChanged(attributes[a], id, v)
      versions[a] = v
      attributeWrites++
    }
    e.values[componentId] = Present
    markChanged(componentId, id, v)
    applyDependents(e, componentId, v)
    return v
  }

  /** Packs every stored attribute of the component; returns the component's timestamp. */
  fun read(
      id: Long,
      count: Int,
      attributes: IntArray,
      types: IntArray,
      f: FloatArray,
      i: IntArray,
      l: LongArray,
      o: Array<Any?>,
      componentId: Int,
      versions: LongArray,
      changedMask: LongArray,
  ): Long {
    val e = entities[id]!!
    var fi = 0
    var ii = 0
    var li = 0
    var oi = 0
    var mask = 0L
    for (a in 0 until count) {
      val value = e.values[attributes[a]]
      val type = types[a]
      // A value stored under another type than the reader's is left out.
      val packed =
          when {
            value == null -> false
            type == AttrType.FLOAT && value is Float -> true.also { f[fi++] = value }
            AttrType.floatCount(type) > 1 && value is FloatArray && value.size >= AttrType.floatCount(type) ->
                true.also {
                  value.copyInto(f, fi, 0, AttrType.floatCount(type))
                  fi += AttrType.floatCount(type)
                }
            type == AttrType.INT && value is Int -> true.also { i[ii++] = value }
            (type == AttrType.LONG || type == AttrType.TIME || type == AttrType.ENTITY) && value is Long ->
                true.also { l[li++] = value }
            type == AttrType.UUID && value is LongArray ->
                true.also {
                  l[li++] = value[0]
                  l[li++] = value[1]
                }
            (type == AttrType.STRING || type == AttrType.TUPLE || type == AttrType.URI) && value is String ->
                true.also { o[oi++] = value }
            type == AttrType.MAP && value is Map<*, *> -> true.also { o[oi++] = flatten(value) }
            else -> false
          }
      if (!packed) {
        attributeReadSkips++
        continue
      }
      mask = mask or (1L shl a)
      versions[a] = version(attributes[a], id)
      attributeReads++
    }
    changedMask[0] = mask
    return version(componentId, id)
  }

  // ---------------- maps and tuples ----------------

  private fun mapOf(flat: Any?): LinkedHashMap<Any?, Any?> {
    val m = LinkedHashMap<Any?, Any?>()
    val arr = flat as? Array<*> ?: return m
    var k = 0
    while (k + 1 < arr.size) {
      m[arr[k]] = arr[k + 1]
      k += 2
    }
    return m
  }

  fun flatten(m: Map<*, *>): Array<Any?> {
    val out = arrayOfNulls<Any?>(m.size * 2)
    var k = 0
    for ((key, value) in m) {
      out[k++] = key
      out[k++] = value
    }
    return out
  }

  private fun touch(id: Long, attr: Int): Ent {
    val e = ent(id)!!
    val v = GlobalCounter.incAndGet()
    markChanged(attr, id, v)
    return e
  }

  fun setMap(id: Long, attr: Int, flat: Array<Any?>) {
    if (id == 0L) return
    val m = mapOf(flat)
    touch(id, attr).values[attr] = m
  }

  fun addToMap(id: Long, attr: Int, flat: Array<Any?>) {
    if (id == 0L) return
    val e = ent(id)!!
    @Suppress("UNCHECKED_CAST")
    val m = (e.values[attr] as? LinkedHashMap<Any?, Any?>) ?: LinkedHashMap()
    m.putAll(mapOf(flat))
    touch(id, attr).values[attr] = m
  }

  fun setMapValueAt(id: Long, attr: Int, key: Any?, value: Any?): Boolean {
    val e = entities[id] ?: return false
    @Suppress("UNCHECKED_CAST")
    val m = e.values[attr] as? LinkedHashMap<Any?, Any?> ?: return false
    m[key] = value
    touch(id, attr)
    return true
  }

  fun getMap(id: Long, attr: Int): Array<Any?> =
      (entities[id]?.values?.get(attr) as? Map<*, *>)?.let { flatten(it) } ?: arrayOf()

  fun valueAt(id: Long, attr: Int, key: Any?): Any? =
      when (val v = entities[id]?.values?.get(attr)) {
        is Map<*, *> -> v[key]
        is Array<*> -> (key as? Int)?.let { v.getOrNull(it) }
        else -> null
      }

  fun setTuple(id: Long, attr: Int, values: Array<Any?>) {
    if (id == 0L) return
    touch(id, attr).values[attr] = values.copyOf()
  }

  // ---------------- hierarchy ----------------

  fun childrenOf(parent: Long, attr: Int): List<Long> =
      entities.values.filter { it.values[attr] == parent }.map { it.id }

  fun findByPath(start: Long, parentAttr: Int, nameAttr: Int, segments: Array<String>): Long {
    var cur = start
    for (seg in segments) {
      // Lowest id wins among children of the same name: entities are kept sorted by id.
      cur =
          entities.values.firstOrNull { it.values[parentAttr] == cur && it.values[nameAttr] == seg }
              ?.id ?: return 0L
    }
    return cur
  }

  /** Copies entities and values changed after [since] into [dst] (DataModelTestSync). */
  fun copyChangesTo(dst: DataModelStore, since: Long) {
    for (e in entities.values) {
      if (e.kind == KIND_NON_NETWORKED) continue
      if (e.deleted) {
        dst.deleteEntity(e.id)
        continue
      }
      val d = dst.entities.getOrPut(e.id) { Ent(e.id, e.kind, false) }
      for ((k, v) in e.values) {
        val ver = version(k, e.id)
        if (compareUnsigned(ver, since) <= 0) continue
        d.values[k] = if (v is FloatArray) v.copyOf() else v
        dst.markChanged(k, e.id, ver)
      }
    }
    for (r in removals) {
      if (compareUnsigned(r[2], since) > 0 && r[1] != 0L) dst.removeKeys(r[0], intArrayOf(r[1].toInt()))
    }
  }

  // ---------------- queries ----------------

  private fun since(lo: Int, hi: Int): Long = (hi.toLong() shl 32) or (lo.toLong() and 0xffffffffL)

  private fun changedSince(key: Int, id: Long, since: Long): Boolean =
      compareUnsigned(version(key, id), since) > 0

  /** Evaluates the expression at [pos] for [e]; returns the match and the position after it. */
  private fun evalExpr(code: IntArray, pos: Int, e: Ent): Pair<Boolean, Int> {
    val op = code[pos]
    val n = code[pos + 1]
    val args = pos + 2
    return when (op) {
      HAS -> Pair((0 until n).all { e.values.containsKey(code[args + it]) }, args + n)
      CHANGED ->
          Pair(
              (0 until n).any { changedThisFrame[code[args + it]]?.contains(e.id) == true },
              args + n,
          )
      CHANGED_SINCE ->
          Pair(changedSince(code[args], e.id, since(code[args + 1], code[args + 2])), args + n)
      HAS_CHANGED_SINCE -> {
        val s = since(code[args + n - 2], code[args + n - 1])
        val comps = (0 until n - 2).map { code[args + it] }
        Pair(
            comps.all { e.values.containsKey(it) } && comps.any { changedSince(it, e.id, s) },
            args + n,
        )
      }
      CHILDREN_OF -> {
        val parent = since(code[args], code[args + 1])
        Pair(e.values[code[args + 2]] == parent, args + n)
      }
      OR,
      AND -> {
        var p = args
        var result = op == AND
        repeat(n) {
          val (m, next) = evalExpr(code, p, e)
          p = next
          result = if (op == AND) result && m else result || m
        }
        Pair(result, p)
      }
      else -> throw IllegalArgumentException("Unknown query opcode $op")
    }
  }

  private fun matches(code: IntArray, e: Ent): Boolean {
    var p = 0
    while (p < code.size) {
      val (m, next) = evalExpr(code, p, e)
      if (!m) return false
      p = next
    }
    return true
  }

  fun query(code: IntArray, sort: IntArray?, filter: FilterProgram?): LongArray? {
    var result = entities.values.filter { matches(code, it) && (filter == null || passes(filter, it)) }
    if (sort != null) result = sorted(result, sort)
    return if (result.isEmpty()) null else LongArray(result.size) { result[it].id }
  }

  fun passes(filter: FilterProgram, e: Ent): Boolean = evalFilter(filter, 0, e).first

  private fun evalFilter(fp: FilterProgram, pos: Int, e: Ent): Pair<Boolean, Int> {
    val c = fp.code
    return when (c[pos]) {
      NOT -> evalFilter(fp, pos + 2, e).let { Pair(!it.first, it.second) }
      OR,
      AND -> {
        var p = pos + 2
        var result = c[pos] == AND
        repeat(c[pos + 1]) {
          val (m, next) = evalFilter(fp, p, e)
          p = next
          result = if (c[pos] == AND) result && m else result || m
        }
        Pair(result, p)
      }
      else -> Pair(leaf(fp, c[pos], c[pos + 1], c[pos + 2], c[pos + 3], c[pos + 4], e), pos + 5)
    }
  }

  private fun <C : Comparable<C>> compare(a: C, b: C, cont: Int): Boolean =
      when (cont) {
        0 -> a.compareTo(b) == 0
        1 -> a > b
        2 -> a < b
        3 -> a >= b
        4 -> a <= b
        else -> false
      }

  private fun leaf(fp: FilterProgram, type: Int, attr: Int, prop: Int, cont: Int, idx: Int, e: Ent): Boolean {
    if (type == AttrType.IS_LOCAL) return e.local
    val v = e.values[attr] ?: return false
    return when (type) {
      AttrType.INT -> compare(v as? Int ?: return false, fp.ints!![idx], cont)
      AttrType.LONG, AttrType.TIME, AttrType.ENTITY -> compare(v as? Long ?: return false, fp.longs!![idx], cont)
      AttrType.FLOAT -> {
        val x = v as? Float ?: return false
        val y = fp.floats!![idx]
        val eps = fp.floats.getOrElse(prop) { 0f }
        when (cont) {
          0 -> Math.abs(x - y) <= eps
          3 -> x >= y - eps
          4 -> x <= y + eps
          else -> compare(x, y, cont)
        }
      }
      AttrType.STRING -> {
        val s = v as? String ?: return false
        val w = fp.strings!![idx]
        when (cont) {
          5 -> s.equals(w, ignoreCase = true)
          6 -> s.contains(w)
          7 -> s.startsWith(w)
          8 -> s.endsWith(w)
          else -> compare(s, w, cont)
        }
      }
      // Stored lsb first; propId 0 is the msb.
      AttrType.UUID -> compare((v as? LongArray ?: return false)[if (prop == 0) 1 else 0], fp.longs!![idx], cont)
      AttrType.VECTOR2, AttrType.VECTOR3, AttrType.VECTOR4, AttrType.POSE ->
          compare((v as? FloatArray ?: return false).getOrNull(prop) ?: return false, fp.floats!![idx], cont)
      AttrType.MAP -> {
        val m = v as? Map<*, *> ?: return false
        val key: Any? =
            when (prop) {
              AttrType.STRING -> fp.strings!![idx]
              AttrType.INT -> fp.ints!![idx]
              AttrType.LONG -> fp.longs!![idx]
              else -> return false
            }
        cont == 5 && m.containsKey(key)
      }
      else -> false
    }
  }

  private fun sortKey(e: Ent, type: Int, attr: Int, prop: Int, ci: Boolean): Comparable<*>? {
    val v = e.values[attr] ?: return null
    return when (type) {
      AttrType.STRING -> (v as? String)?.let { if (ci) it.lowercase() else it }
      AttrType.VECTOR2, AttrType.VECTOR3, AttrType.VECTOR4, AttrType.POSE -> (v as? FloatArray)?.getOrNull(prop)
      AttrType.INT -> v as? Int
      AttrType.LONG, AttrType.TIME, AttrType.ENTITY -> v as? Long
      AttrType.FLOAT -> v as? Float
      else -> null
    }
  }

  private fun sorted(list: List<Ent>, sort: IntArray): List<Ent> {
    val offset = sort[0]
    val count = sort[1]
    val n = sort[2]
    var comparator: Comparator<Ent> = Comparator { _, _ -> 0 }
    for (c in 0 until n) {
      val base = 3 + c * 4
      val type = sort[base]
      val attr = sort[base + 1]
      val prop = sort[base + 2]
      val option = sort[base + 3]
      val desc = option == 1 || option == 3
      val ci = option == 2 || option == 3
      comparator =
          comparator.then { a, b ->
            @Suppress("UNCHECKED_CAST")
            val ka = sortKey(a, type, attr, prop, ci) as Comparable<Any>?
            val kb = sortKey(b, type, attr, prop, ci)
            // Entities without the attribute go last in either order.
            when {
              ka == null && kb == null -> 0
              ka == null -> 1
              kb == null -> -1
              desc -> -ka.compareTo(kb)
              else -> ka.compareTo(kb)
            }
          }
    }
    val s = list.sortedWith(comparator)
    return if (offset == 0 && count == 0) s else s.drop(offset).take(count)
  }

  fun allWith(key: Int): LongArray? =
      entities.values.filter { it.values.containsKey(key) }.map { it.id }.toLongArray().orNull()

  fun changedWith(key: Int): LongArray? = changedThisFrame[key]?.toLongArray()?.orNull()

  /**
   * `[N, ids that have all comps, pass the filter and changed after since, then ids that changed or
   * were removed after since and no longer match]`.
   */
  fun changedSinceWithRemoval(since: Long, comps: IntArray, filter: FilterProgram?): LongArray? {
    val touched = sortedSetOf<Long>()
    for (c in comps) {
      val t = tables[c] ?: continue
      for (e in entities.values) if (compareUnsigned(t.get(e.id), since) > 0) touched.add(e.id)
    }
    for (r in removals) {
      if (compareUnsigned(r[2], since) > 0 && (r[1] == 0L || r[1].toInt() in comps)) touched.add(r[0])
    }
    val matching = ArrayList<Long>()
    val gone = ArrayList<Long>()
    for (id in touched) {
      val e = entities[id]
      if (e != null && !e.deleted && comps.all { e.values.containsKey(it) } &&
          (filter == null || passes(filter, e))) {
        matching.add(id)
      } else {
        gone.add(id)
      }
    }
    if (matching.isEmpty() && gone.isEmpty()) return null
    return (listOf(matching.size.toLong()) + matching + gone).toLongArray()
  }

  companion object {
    const val KIND_LOCAL = 0
    const val KIND_GLOBAL = 1
    const val KIND_NON_NETWORKED = 2

    const val CHANGED = -1
    const val HAS = -2
    const val OR = -3
    const val AND = -4
    const val CHANGED_SINCE = -5
    const val CHILDREN_OF = -6
    const val HAS_CHANGED_SINCE = -7
    const val NOT = -2

    private val nextEntityId = AtomicLong(0)

    val stores = HashMap<Long, DataModelStore>()
    val filters = HashMap<Long, FilterProgram>()

    fun of(handle: Long): DataModelStore =
        stores[handle] ?: throw IllegalStateException("No data model with handle $handle")
  }
}

/** Native calls hand back null rather than an empty id list. */
fun LongArray.orNull(): LongArray? = if (isEmpty()) null else this
