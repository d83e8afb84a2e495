package com.meta.spatial.core

interface ComponentCompanion {
  fun dependents(): Array<Int> = emptyArray()

  fun attributeCount(): Int = attributeKeys().size

  fun attributeTypeCounts(): IntArray = intArrayOf()

  fun attributeKeys(): IntArray = intArrayOf()

  fun attributeTypes(): IntArray = intArrayOf()

  fun attributeNames(): Array<String> =
      attributeKeys().map { attributeMetaData()[it]?.second ?: "" }.toTypedArray()

  /**
   * -1 means the key is absent, and ComponentBase treats any negative index as missing. The
   * defaults here serve older companions that list only attributeKeys and attributeMetaData.
   */
  fun keyToIndex(key: Int): Int = attributeKeys().indexOf(key)

  /** True when attributeTypeCounts holds the precomputed (int, long, float, object) counts. */
  fun attributeTypeCountAvailable(): Boolean = false

  fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
    throw RuntimeException("attributeMetaData not implemented")
  }

  /**
   * Throws by default, so string-key lookups in ComponentBase need an override.
   */
  fun keyStringToKeyIntMap(keyString: String): Int? {
    throw RuntimeException("keyStringToKeyIntMap not implemented")
  }

  fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
    throw RuntimeException("enumClassesMap not implemented")
  }

  val createDefaultInstance: () -> ComponentBase

  val id: Int
}
