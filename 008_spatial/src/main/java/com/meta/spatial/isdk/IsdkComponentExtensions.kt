/*
 * Keeps a panel entity's ISDK geometry in step with the panel's current shape.
 * createIsdkComponents adds an IsdkPanelDimensions component when a quad or cylinder panel lacks
 * one, then calls updateIsdkComponentProperties. That function reads the existing dimensions and
 * curved-panel values and derives new size, offset and field of view from panelShapeConfig. It
 * writes each component back only when its values differ.
 */
package com.meta.spatial.isdk

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Vector2
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PanelShapeType
import com.meta.spatial.runtime.panel.shapeType
import kotlin.math.PI
import kotlin.math.min

private const val TAG = "ISDK"

/**
 * Updates an entity's IsdkPanelDimensions and IsdkCurvedPanel components based on the panel's current
 * shape configuration.
 *
 * @param entity The entity whose ISDK components are updated.
 */
fun PanelSceneObject.updateIsdkComponentProperties(entity: Entity) {

  val isdkComponentPool =
      entity.dataModel.getOrCreatePool(IsdkPanelDimensions::class)

  // If the read does not yield an IsdkPanelDimensions, the function returns without touching
  // either component, so createIsdkComponents must add one first.
  val isdkComponent =
      entity.tryReadIntoComponent(
          isdkComponentPool.borrow(entity.id), EntityContext.getComponentManager()!!.typeID(IsdkPanelDimensions::class)
      ) as? IsdkPanelDimensions ?: return

  var isdkCurved =
      entity.tryReadIntoComponent(
          entity.dataModel.getOrCreatePool(IsdkCurvedPanel::class).borrow(entity.id),
          EntityContext.getComponentManager()!!.typeID(IsdkCurvedPanel::class)
      ) as? IsdkCurvedPanel

  if (isdkCurved == null) {
    // The fallback is 0, not the class default of 90. A quad, whose field of view is always 0,
    // therefore never causes a curved-panel component to be written.
    isdkCurved = IsdkCurvedPanel(0f)
  }

  var width = isdkComponent.dimensions.x
  var height = isdkComponent.dimensions.y
  var localOffset = isdkComponent.localOffset
  var fieldOfView = isdkCurved.fieldOfView

  val config = panelShapeConfig
  if (shapeType == PanelShapeType.QUAD) {
    if (config != null) {
      width = config.width
      height = config.height
      // The offset moves the centre relative to the pivot. A pivot of 0.5 gives 0, while a pivot
      // of 0 with width 2 gives x = 1.
      localOffset =
          Vector2(
              (0.5f - config.pivotOffsetWidth) * width,
              (0.5f - config.pivotOffsetHeight) * height,
          )
    } else {
      Log.w(TAG, "Panel has no shape config despite type set to QUAD, skipping dimension update for entity $entity")
    }
    fieldOfView = 0f
  } else if (shapeType == PanelShapeType.CYLINDER) {
    val radius: Float
    if (config != null) {
      if (config.width <= 0f || config.height <= 0f) {
        Log.w(
            TAG,
            "invalid cylinder height and width; both must be greater than zero: width=${config.width} height=${config.height}",
        )
        // Returning here leaves both components untouched, including the old field of view.
        return
      }
      width = config.width
      height = config.height
      radius = config.radiusForCylinderOrSphere
    } else {
      Log.w(TAG, "Panel has no shape config despite type set to CYLINDER, skipping dimension update for entity $entity")
      return
    }
    // This is half the width over half the circumference. For example, width 2 and radius 1 give
    // 1/π ≈ 0.318, so the field of view is about 114.6 degrees.
    val centralArcLengthPercentage = (0.5f * width) / (PI.toFloat() * radius)
    // The ratio is clamped to 0..1, so the field of view stays within 0..360 degrees.
    fieldOfView = 360.0f * min(centralArcLengthPercentage.let { if (it < 0f) 0f else if (it > 1f) 1f else it }, 1f)
  } else {
    // Any other shape type collapses the panel to zero size with no curvature.
    fieldOfView = 0f
    width = 0f
    height = 0f
  }

  // The field of view is compared separately below, so each component is set only when its own
  // values change.
  val needsChange = width != isdkComponent.dimensions.x ||
      height != isdkComponent.dimensions.y ||
      localOffset.x != isdkComponent.localOffset.x ||
      localOffset.y != isdkComponent.localOffset.y
  if (needsChange) {
    isdkComponent.dimensions = Vector2(width, height)
    isdkComponent.localOffset = localOffset
    entity.setComponent(isdkComponent)
  }

  val fovNeedsChange = fieldOfView != isdkCurved.fieldOfView
  if (fovNeedsChange) {
    isdkCurved.fieldOfView = fieldOfView
    entity.setComponent(isdkCurved)
  }
}

internal fun PanelSceneObject.createIsdkComponents(entity: Entity) {
  val componentManager = EntityContext.getComponentManager()!!
  val dimensionsTypeID = componentManager.typeID(IsdkPanelDimensions::class)
  // The hasKey check keeps existing dimensions from being replaced by defaults on repeated calls.
  if (!entity.dataModel.hasKey(entity.id, dimensionsTypeID) &&
      (shapeType == PanelShapeType.QUAD || shapeType == PanelShapeType.CYLINDER)) {
    entity.setComponent(IsdkPanelDimensions())
  }
  updateIsdkComponentProperties(entity)
}
