/*
 * Filter node that tests a MAP attribute for a key. withConditionKey sets the condition code, then
 * chooses the shared value list by the key's runtime type. It also replaces propId with the
 * matching primitive, so contValueIndex is read from the right list.
 */
package com.meta.spatial.core

public class ByMapFilterNode<KeyType, ValueType>(public val attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(FilterNodeType.FILTER, FilterFunctionInfo(AttributePrimitive.MAP.ordinal, attrId), filterBuilder) {

  internal fun withConditionKey(value: KeyType, contId: Int) {
    filterFunctionInfo!!.contId = contId
    // Any key that is not a String, Int or Long, including null, throws IllegalArgumentException
    // after contId has already been changed.
    when (value) {
      is String -> {
        filterFunctionInfo!!.propId = AttributePrimitive.STRING.ordinal
        filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.strings.size
        filterBuilder.filterValues.strings.add(value)
      }

      is Int -> {
        filterFunctionInfo!!.propId = AttributePrimitive.INT.ordinal
        filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.ints.size
        filterBuilder.filterValues.ints.add(value)
      }

      is Long -> {
        filterFunctionInfo!!.propId = AttributePrimitive.LONG.ordinal
        filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
        filterBuilder.filterValues.longs.add(value)
      }

      else -> throw IllegalArgumentException("Unsupported key type for ExperimentalMapAttribute")
    }
  }
}
