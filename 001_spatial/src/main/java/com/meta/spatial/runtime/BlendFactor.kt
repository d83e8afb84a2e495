/*
 * Pairs each blend factor with an integer code; fromInt maps a code back through a lookup map.
 */
package com.meta.spatial.runtime

public enum class BlendFactor(public val factor: Int) {
  ZERO(0),
  ONE(1),
  SOURCE_ALPHA(2),
  ONE_MINUS_SOURCE_ALPHA(3),
  DESTINATION_ALPHA(4),
  ONE_MINUS_DESTINATION_ALPHA(5);

  public companion object {
    private val map: Map<Int, BlendFactor> = values().associateBy { it.factor }

    public fun fromInt(factor: Int): BlendFactor {
      // Unknown codes, such as 6, throw.
      return map[factor] ?: throw IllegalArgumentException()
    }
  }
}
