package com.meta.spatial.core

/**
 * Opcodes correspond to their query encoding for fast decoding fromInt process.
 */
internal enum class QueryOpcode(val encoding: Int) {
  CHANGED(-1),
  HAS(-2),
  OR(-3),
  AND(-4),
  CHANGED_SINCE(-5),
  CHILDREN_OF(-6),
  HAS_CHANGED_SINCE(-7);

  companion object {
    private val map = values().associateBy(QueryOpcode::encoding)

    /**
     * Throws NoSuchElementException for any encoding outside -7..-1.
     */
    fun fromInt(encoding: Int) = map.getValue(encoding)
  }
}
