package com.meta.spatial.core

interface ComponentCompanion {
  fun dependents(): Array<Int> = emptyArray()

  fun attributeCount(): Int = 0

  fun attributeTypeCounts(): IntArray = intArrayOf()

  fun attributeKeys(): IntArray = intArrayOf()

  fun attributeTypes(): IntArray = intArrayOf()

  fun attributeNames(): Array<String> = emptyArray()

  /**
   * -1 means the key is absent, and ComponentBase treats any negative index as missing.
   */
  fun keyToIndex(key: Int): Int = -1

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
