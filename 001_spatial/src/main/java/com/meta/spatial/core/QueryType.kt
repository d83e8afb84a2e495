package com.meta.spatial.core

/** Enum class representing the different kinds of queries supported for retrieving entities. */
public enum class QueryType(public val encoding: Int) {
  /** Query based on a string-based Domain Specific Language (DSL) statement. */
  DSL(-3),
  ;

  public companion object {
    private val map = QueryType.values().associateBy(QueryType::encoding)

    /**
     * Throws NoSuchElementException for any encoding without a matching constant; only -3 (DSL)
     * maps.
     */
    public fun fromInt(encoding: Int): QueryType = map.getValue(encoding)
  }
}
