/*
 * Collects sort criteria inside SortBuilder.with: each by overload wraps the attribute's ID in the
 * matching SortCriterion subclass, adds it and returns it so asc() or desc() can be chained. The
 * returned object is the one stored in the list, so those calls change the criterion that build
 * returns. Criteria keep the order of the by calls.
 */
package com.meta.spatial.core

/**
 * Builder for a list of sorting criteria.
 * @see SortCriterion
 */
public class SortCriteriaBuilder {
  private val criteria = mutableListOf<SortCriterion>()

  public fun by(intData: IntAttributeData): IntSortCriterion =
      IntSortCriterion(intData.id).also { criteria.add(it) }

  public fun by(longData: LongAttributeData): LongSortCriterion =
      LongSortCriterion(longData.id).also { criteria.add(it) }

  public fun by(floatData: FloatAttributeData): FloatSortCriterion =
      FloatSortCriterion(floatData.id).also { criteria.add(it) }

  public fun by(stringData: StringAttributeData): StringSortCriterion =
      StringSortCriterion(stringData.id).also { criteria.add(it) }

  public fun by(vec2Data: Vector2AttributeData): Vector2SortCriterion =
      Vector2SortCriterion(vec2Data.id).also { criteria.add(it) }

  public fun by(vec3Data: Vector3AttributeData): Vector3SortCriterion =
      Vector3SortCriterion(vec3Data.id).also { criteria.add(it) }

  public fun by(vec4Data: Vector4AttributeData): Vector4SortCriterion =
      Vector4SortCriterion(vec4Data.id).also { criteria.add(it) }

  public fun by(poseData: PoseAttributeData): PoseSortCriterion =
      PoseSortCriterion(poseData.id).also { criteria.add(it) }

  public fun by(timeData: TimeAttributeData): TimeSortCriterion =
      TimeSortCriterion(timeData.id).also { criteria.add(it) }

  /**
   * Returns the builder's own mutable list; SortBuilder copies its entries out with addAll.
   */
  public fun build(): List<SortCriterion> = criteria
}
