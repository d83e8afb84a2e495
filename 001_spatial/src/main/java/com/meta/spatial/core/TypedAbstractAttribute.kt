/*
 * Base for typed attributes that occupy one slot of a ComponentBase. The version is not stored on
 * the attribute itself. It is read from and written to the component's attributeVersions array at
 * attributeIndex, so the component holds the versions for all of its slots. Subclasses run both
 * checks before handing out a value.
 */
package com.meta.spatial.core

abstract class TypedAbstractAttribute<T>(
    protected val key: Int,
    protected val component: ComponentBase,
    internal val attributeIndex: Int,
) : AbstractAttribute {
  public override var version: ULong
    get() = component.attributeVersions[attributeIndex]
    set(value) {
      component.attributeVersions[attributeIndex] = value
    }

  fun checkIfComponentIsRecycled() {
    if (component.recycled) {
      throw RuntimeException("Component recycled")
    }
  }

  fun checkIfComponentIsOld() {
    if (BuildConfig.DEBUG) {
      // Warns when the global reset count has moved more than one past the component's creation
      // count. A component created at 5 and read at 7 gives 2 and warns; read at 6 it gives 1 and
      // passes. A creationCount of 0 is never checked.
      if (component.creationCount > 0 && DM_Stats_Reset_Count - component.creationCount > 1) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, SpatialLogger.Category.ECS)) {
          SpatialLogger.log(
              SpatialLogger.Level.WARN,
              SpatialLogger.Category.ECS,
              "SPATIAL",
              "Accessing data from an old component - components are meant to be short lived and" +
                  " not kept between ticks",
              mapOf(
                  "componentType" to component.javaClass.simpleName,
                  "componentCreationCount" to component.creationCount,
                  "currentResetCount" to DM_Stats_Reset_Count,
              ),
          )
        }
      }
    }
  }
}
