/*
 * Helpers for resizing a panel. At the start of an interaction, callers build a pointing ray, read
 * controller trigger state, map a grabbed corner segment to a ResizeCornerState, and capture a
 * start snapshot plus optional Relayout rendering resources. During the drag,
 * applyRelayoutClipEffect crops the layer and material UVs, and applyRelayoutHandleOutset widens
 * the grab handle from the snapshot's outset. The two reset functions restore the full texture and
 * the original outset. The clip functions return early on null resources or a stereo panel, so
 * callers can pass captureRelayoutResources' result unchanged whatever the resize mode.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.StereoMode
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.getAbsoluteTransform

/**
 * Get the interactor ray from entity the transform
 *
 * @param interactorEntity The entity for the interactor ray (hand or controller)
 * @return Ray for the interactor
 */
fun getInteractorRay(interactorEntity: Entity): Ray {
  // The absolute transform is used so that the ray is in world space even when the interactor is
  // parented.
  val transform = getAbsoluteTransform(interactorEntity)

  // The origin is the world position, and the direction is local +Z rotated by the world
  // orientation quaternion.
  return Ray(transform.t, transform.q.times(Vector3(0f, 0f, 1f)))
}

/**
 * Check if the given controller's trigger was just pressed.
 *
 * @param controller Controller component to check.
 * @return True if the trigger was just pressed. False otherwise or the component is null.
 */
fun isControllerTriggerJustPressed(controller: Controller?): Boolean {
  if (controller == null) return false
  // Either trigger bit counts, so the result does not say which controller's trigger was used.
  val isTriggerPressed: Boolean =
      (controller.buttonState and (ButtonBits.buttonTriggerL or ButtonBits.buttonTriggerR)) != 0
  val isTriggerChanged: Boolean =
      (controller.changedButtons and (ButtonBits.buttonTriggerL or ButtonBits.buttonTriggerR)) != 0
  // Both tests must hold: a release also sets the changed bit but clears the pressed bit, so it
  // returns false, and a held trigger returns false on later frames.
  return isTriggerPressed && isTriggerChanged
}

/**
 * Check if the given controller's trigger is currently pressed.
 *
 * @param controller Controller component to check.
 * @return True if the trigger is pressed. False otherwise.
 */
fun isControllerTriggerPressed(controller: Controller): Boolean {
  // Same mask without the change check, so this is true on every frame the trigger stays down.
  return (controller.buttonState and (ButtonBits.buttonTriggerL or ButtonBits.buttonTriggerR)) != 0
}

/**
 * Check if a given entity is a controller
 *
 * @param sourceOfInput The entity to check
 * @return True if the entity is a controller. False otherwise.
 */
fun isControllerInput(sourceOfInput: Entity): Boolean {
  val controller = sourceOfInput.tryGetComponent<Controller>()
  val isController = controller?.type == ControllerType.CONTROLLER
  // The type is read into isController before recycle(), so the result does not depend on the
  // component afterward; no Controller component yields false.
  controller?.recycle()
  return isController
}

/**
 * Map a handle segment type to a resize corner state
 *
 * @param corner Handle segment type to map
 * @return Corresponding resize corner state
 */
fun mapToCornerState(corner: HandleSegmentType): ResizeCornerState {
  return when (corner) {
    HandleSegmentType.RESIZE_CORNER_TOP_LEFT -> ResizeCornerState.TOP_LEFT
    HandleSegmentType.RESIZE_CORNER_TOP_RIGHT -> ResizeCornerState.TOP_RIGHT
    HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT -> ResizeCornerState.BOTTOM_LEFT
    HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT -> ResizeCornerState.BOTTOM_RIGHT
    else -> {
      // Handle segments that are not corners map to NONE.
      ResizeCornerState.NONE
    }
  }
}

/**
 * Captures a snapshot of the entity's current geometry and scene state.
 *
 * This helper extracts the scale, dimensions, and outset from the entity components and
 * retrieves the resolution from the provided scene object. It is used to establish the
 * "Start" snapshot of a resize interaction.
 *
 * Returns default values (Vector 1 or 0) if the specific components are not found.
 *
 * @param entity The entity containing the geometry and scale components (i.e. grab handle
 *   component).
 * @param panelPSO The scene object providing the panel resolution.
 * @param planeNormal The planeNormal of the panel used for plane intersection (i.e. hit normal from
 *   the raycast)
 * @param startCursorWorldPoint The point on the plane hit by the ray
 * @return A [ResizeStartSnapshot] containing all captured metrics.
 */
fun captureResizeStartSnapshot(
    entity: Entity,
    panelPSO: PanelSceneObject,
    planeNormal: Vector3,
    startCursorWorldPoint: Vector3,
): ResizeStartSnapshot {
  // Missing dimensions fall back to 1x1, and scale falls back to 1 on the next line.
  val dimensions =
      entity.tryGetComponent<IsdkPanelDimensions>()?.dimensions
          ?: Vector2(1f, 1f) // Default fallback
  val scaleComponent = entity.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
  val grabHandleComponent = entity.tryGetComponent<IsdkPanelGrabHandle>()
  // If the panel has no display, pixels is null and the snapshot carries no pixel size.
  val pixels = panelPSO.display()?.let { PanelDimensionsPixels(it.widthInPx, it.heightInPx) }

  // With no grab handle, the outset is all zeros, so later outset growth starts from nothing.
  return ResizeStartSnapshot(
      scaleComponent,
      dimensions,
      pixels,
      grabHandleComponent?.outset ?: Vector4(0f, 0f, 0f, 0f),
      planeNormal,
      startCursorWorldPoint,
  )
}

/**
 * Captures the necessary rendering resources if Relayout mode is active.
 * Returns null if not in Relayout mode or components are missing.
 */
fun captureRelayoutResources(
    resizeConfig: IsdkPanelResize,
    panelPSO: PanelSceneObject
): RelayoutRenderingResources? {
  // Any other mode returns null, which makes every Relayout clip call a no-op.
  if (resizeConfig.resizeMode != ResizeMode.Relayout) return null

  val layer = panelPSO.layer ?: return null
  // Only the first material is clipped; a panel with no layer or no materials also returns null.
  val material = panelPSO.getMaterials()?.firstOrNull() ?: return null

  // Defaults to no stereo when the panel has no shape config
  val stereoMode = panelPSO.panelShapeConfig?.stereoMode ?: StereoMode.None

  return RelayoutRenderingResources(layer, material, stereoMode)
}

/**
 * Applies visual clipping to the panel layer and material to simulate resizing without
 * distorting the texture content.
 *
 * <p>This is only used in Relayout mode. The Layer's clip rectangle and the Material's UV
 * Transform are adjusted manually.
 */
fun applyRelayoutClipEffect(
    relayoutResources: RelayoutRenderingResources?,
    appliedScale: Vector3,
    startScale: Vector3
) {
  if (relayoutResources == null) return
  // Stereo panels are never clipped, and reset skips them too.
  if (relayoutResources.stereoMode != StereoMode.None) return

  // This gives the ratio of the current scale to the start scale; a start of 2.0 and an applied
  // 1.5 gives 0.75.
  val scaleFactorX = appliedScale.x / startScale.x
  val scaleFactorY = appliedScale.y / startScale.y

  // If we are only scaling up, we don't want to show more pixels than we have.
  // We only apply the clip effect when scaling down (crop).
  if (scaleFactorX < 1f || scaleFactorY < 1f) {
    // The clip applies when either axis shrinks, and each factor, capped at 1, becomes a UV scale.
    val uvScaleX = minOf(scaleFactorX, 1f)
    val uvScaleY = minOf(scaleFactorY, 1f)
    // Centers the crop: a scale of 0.75 gives an offset of 0.125, keeping the middle region from
    // 0.125 to 0.875.
    val uvOffsetX = (1f - uvScaleX) / 2f
    val uvOffsetY = (1f - uvScaleY) / 2f

    // The layer clip and the material transform get the same numbers, so the visible region and
    // the sampled texture stay aligned.
    applyLayerClip(relayoutResources, uvScaleX, uvScaleY, uvOffsetX, uvOffsetY)

    // Update the Material UV Transform to scale the texture in sync with the clip
    val transformX = Vector4(uvScaleX, 0f, uvOffsetX, 0f)
    // Each row puts the scale on the diagonal and the offset in the third component, an affine map
    // such as u' = 0.75u + 0.125.
    val transformY = Vector4(0f, uvScaleY, uvOffsetY, 0f)
    relayoutResources.material.setAttribute("albedoUVTransformM00", transformX)
    relayoutResources.material.setAttribute("albedoUVTransformM10", transformY)
  } else {
    // Reset clip if we are scaling up (growing), otherwise the texture
    // would still be cropped from a previous interaction.
    resetRelayoutClipEffect(relayoutResources)
  }
}

/**
 * Applies the UV crop rectangle to the clip of the panel layer.
 */
private fun applyLayerClip(
    resources: RelayoutRenderingResources,
    cropRatioX: Float,
    cropRatioY: Float,
    offsetX: Float,
    offsetY: Float
) {
  // Calculate the clip rectangle directly (min = offset, max = offset + ratio)
  val min = Vector2(offsetX, offsetY)
  // With ratio 0.75 and offset 0.125, min is 0.125 and max is 0.875.
  val max = Vector2(offsetX + cropRatioX, offsetY + cropRatioY)

  resources.layer.setClip(min, max)
}

/**
 * Restores the layer clip and UV transforms to their default state (full texture).
 */
fun resetRelayoutClipEffect(relayoutResources: RelayoutRenderingResources?) {
  // Uses the same guards as apply, so a reset never touches a panel that apply skipped.
  if (relayoutResources == null) return
  if (relayoutResources.stereoMode != StereoMode.None) return

  // Reset layer clip
  relayoutResources.layer.setClip(Vector2(0f, 0f), Vector2(1f, 1f))
  // Reset Material UV transforms
  relayoutResources.material.setAttribute("albedoUVTransformM00", Vector4(1f, 0f, 0f, 0f))
  // These identity rows map the UVs unchanged, restoring the full texture.
  relayoutResources.material.setAttribute("albedoUVTransformM10", Vector4(0f, 1f, 0f, 0f))
}

/**
 * Applies the calculated handle growth (outset) to the IsdkPanelGrabHandle component.
 *
 * We calculate the difference between the requested size and the start panel size.
 * This difference is halved and applied to the left/right and top/bottom outsets
 * to expand the handle bounds outward.
 *
 * @param entity The target panel entity.
 * @param startSnapshot The snapshot containing the geometry of the entity at the start of resize.
 * @param computedDimensions The candidate dimensions calculated by the resize logic.
 */
fun applyRelayoutHandleOutset(
    entity: Entity,
    startSnapshot: ResizeStartSnapshot,
    computedDimensions: Vector2
) {
  // Calculate the original size to compare against.
  val startWidthMeters = startSnapshot.panelDimensionsMeters.x * startSnapshot.scale.x
  // Start size in meters is dimensions times scale; 0.5 times 2.0 gives 1.0 m.
  val startHeightMeters = startSnapshot.panelDimensionsMeters.y * startSnapshot.scale.y

  // Default to no growth
  var dx = 0f
  // Each axis stays 0 unless it grows, so shrinking never pulls the handle inward.
  var dy = 0f

  // Only grow the handle if the requested size exceeds the start dimensions.
  // We apply half the difference so the handle expands outward as the panel expands.
  if (computedDimensions.x > startWidthMeters) {
    // A computed width of 1.4 against a start of 1.0 gives dx 0.2, added to both horizontal sides.
    dx = (computedDimensions.x - startWidthMeters) / 2f
  }
  if (computedDimensions.y > startHeightMeters) {
    // Height follows the same rule, adding half the excess to the top and bottom.
    dy = (computedDimensions.y - startHeightMeters) / 2f
  }

  // Only update the component if changes are required
  if (dx > 0 || dy > 0) {
    // The new outset builds on the snapshot's outset rather than the current one, so repeated
    // calls during a drag do not accumulate.
    val originalOutset = startSnapshot.outset
    // x and z receive dx, and y and w receive dy, matching the horizontal and vertical pairs.
    val newOutset =
        Vector4(
            originalOutset.x + dx,
            originalOutset.y + dy,
            originalOutset.z + dx,
            originalOutset.w + dy,
        )

    // Replace the grab handle component with one carrying the expanded outset
    entity.tryGetComponent<IsdkPanelGrabHandle>()?.let { currentGrabHandle ->
      entity.setComponent(
          IsdkPanelGrabHandle(
              currentGrabHandle.grabHandleCollisionWidths,
              currentGrabHandle.resizeCornerCollisionSizes,
              currentGrabHandle.resizeCornerCollisionInset,
              newOutset,
              currentGrabHandle.zOffset,
              currentGrabHandle.color,
              currentGrabHandle.scaleFactor,
          )
      )
    }
  }
}

/**
 * Restores the IsdkPanelGrabHandle to its original outset values.
 *
 * This should be called at the end of a resize interaction if Relayout mode was used.
 */
fun resetRelayoutHandleOutset(entity: Entity, originalOutset: Vector4) {
  // The component is replaced rather than mutated, copying every field except the outset; an
  // entity without a grab handle is left unchanged.
  entity.tryGetComponent<IsdkPanelGrabHandle>()?.let { currentGrabHandle ->
    entity.setComponent(
        IsdkPanelGrabHandle(
            currentGrabHandle.grabHandleCollisionWidths,
            currentGrabHandle.resizeCornerCollisionSizes,
            currentGrabHandle.resizeCornerCollisionInset,
            originalOutset,
            currentGrabHandle.zOffset,
            currentGrabHandle.color,
            currentGrabHandle.scaleFactor,
        ))
  }
}
