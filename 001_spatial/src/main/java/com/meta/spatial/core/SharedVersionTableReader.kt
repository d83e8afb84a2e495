/*
 * Reads an entity's version number for one attribute from a hash table held in a buffer from
 * DataModel. getVersion first calls refreshIfNeeded, which compares the generation counter with
 * the cached one and, when it changed, re-fetches the table and rereads its capacity and shift
 * before lookupInTable probes it.
 */
package com.meta.spatial.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class SharedVersionTableReader(
    private val dataModel: DataModel,
    private val attributeID: Int
) {
  private val genBuffer: ByteBuffer =
      dataModel.getGenerationBuffer(attributeID).order(ByteOrder.nativeOrder())

  @JvmField
  internal var tableBuffer: ByteBuffer =
      dataModel.getVersionTableBuffer(attributeID).order(ByteOrder.nativeOrder())

  @JvmField internal var capacity: Long = tableBuffer.getLong(OFFSET_CAPACITY)
  @JvmField internal var shift: Int = tableBuffer.getLong(OFFSET_SHIFT).toInt()
  @JvmField internal var cachedGeneration: Long = genBuffer.getLong(0)

  fun getVersion(entityID: Long): Long {
    refreshIfNeeded()
    return lookupInTable(entityID)
  }

  // Open-addressing lookup with linear probing; an empty slot ends the search.
  internal fun lookupInTable(entityID: Long): Long {
    val mask = capacity - 1
    // The unsigned shift keeps the top bits of the hash as the start slot; with capacity 8 and
    // shift 61 the index falls in 0..7.
    var idx = (hash(entityID) ushr shift)
    val buf = tableBuffer
    while (true) {
      // Slots follow the 32-byte header at 16 bytes each: slot 3 holds the entity ID at byte 80
      // and its version at byte 88.
      val offset = (HEADER_SIZE + idx * SLOT_SIZE).toInt()
      val slotEntity = buf.getLong(offset)
      if (slotEntity == entityID) return buf.getLong(offset + 8)
      if (slotEntity == EMPTY) return 0L
      // Wrapping with the mask needs capacity to be a power of two.
      idx = (idx + 1) and mask
    }
  }

  internal fun refreshIfNeeded() {
    val currentGen = genBuffer.getLong(0)
    if (currentGen != cachedGeneration) {
      tableBuffer =
          dataModel.getVersionTableBuffer(attributeID).order(ByteOrder.nativeOrder())
      capacity = tableBuffer.getLong(OFFSET_CAPACITY)
      shift = tableBuffer.getLong(OFFSET_SHIFT).toInt()
      cachedGeneration = currentGen
    }
  }

  companion object {
    const val HEADER_SIZE = 32
    const val SLOT_SIZE = 16
    const val EMPTY = 0L
    private const val OFFSET_CAPACITY = 0
    private const val OFFSET_SHIFT = 16

    private const val kFibonacciHash = -7046029254386353131L

    @JvmStatic internal fun hash(key: Long): Long = key * kFibonacciHash
  }
}
