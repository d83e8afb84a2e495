/*
 * Lists the primitive kinds an attribute value can take and maps an ordinal index back to its
 * kind.
 */
package com.meta.spatial.core

enum class AttributePrimitive {
  DEFAULT,
  INT,
  LONG,
  FLOAT,
  STRING,
  UUID,
  VECTOR2,
  VECTOR3,
  VECTOR4,
  POSE,
  TUPLE,
  MAP,
  ENTITY,
  TIME,
  URI;

  companion object {
    /**
     * Cached once because each values() call returns a fresh array copy.
     */
    @Suppress("EnumValuesSoftDeprecate") private val cachedValues = values()

    fun fromIndex(index: Int): AttributePrimitive {
      // The index must be in 0 until 15, or ArrayIndexOutOfBoundsException is thrown; for example,
      // index 3 gives FLOAT.
      return cachedValues[index]
    }
  }
}
