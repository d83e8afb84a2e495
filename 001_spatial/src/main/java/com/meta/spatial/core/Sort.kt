/*
 * Maps each sort criterion subclass to the ordinal of its AttributePrimitive, the type code that
 * SortBuilder writes ahead of each criterion's fields.
 */
package com.meta.spatial.core

/**
 * Any other SortCriterion subclass throws IllegalArgumentException; the codes follow
 * AttributePrimitive's declaration order, so reordering that enum changes them.
 */
internal fun getSortCriterionCode(criterion: SortCriterion): Int =
    when (criterion) {
      is IntSortCriterion -> AttributePrimitive.INT.ordinal
      is LongSortCriterion -> AttributePrimitive.LONG.ordinal
      is FloatSortCriterion -> AttributePrimitive.FLOAT.ordinal
      is StringSortCriterion -> AttributePrimitive.STRING.ordinal
      is Vector2SortCriterion -> AttributePrimitive.VECTOR2.ordinal
      is Vector3SortCriterion -> AttributePrimitive.VECTOR3.ordinal
      is Vector4SortCriterion -> AttributePrimitive.VECTOR4.ordinal
      is PoseSortCriterion -> AttributePrimitive.POSE.ordinal
      is EntitySortCriterion -> AttributePrimitive.ENTITY.ordinal
      is TimeSortCriterion -> AttributePrimitive.TIME.ordinal
      else -> throw IllegalArgumentException("Unknown sort criterion type for $criterion")
    }
