/*
 * Drives corner-drag resizing of panels. Each frame it registers pointer observers on panels whose
 * resize settings changed, advances every active drag, and ends controller drags by polling the
 * trigger. A corner grab starts a session that snapshots the panel's size, scale and plane, and
 * stores it under the panel entity. Each frame the interactor ray is projected onto that plane and
 * turned into clamped, smoothed dimensions, which are applied as a Scale. Ending a session clears
 * the corner state and removes the preview overlay; in relayout mode it also turns the final scale
 * into a pixel resize of the panel.
 */
package com.meta.spatial.isdk

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SortOrder
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.ScaleSystem
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.getAbsoluteTransform
import kotlin.math.min

internal class IsdkResizeSystem : SystemBase() {
  companion object {
    private const val TAG = "IsdkResizeSystem"
  }

  /**
   * Values that change every frame: the clamped target size, the smoothed size that moves toward
   * it, the scale derived from that smoothed size, and the timestamp used to size the smoothing
   * step.
   */
  private data class ResizeDragState(
      var targetDimensions: Vector2 = Vector2(0f, 0f),
      var computedDimensions: Vector2 = Vector2(0f, 0f),
      var computedScale: Vector3 = Vector3(1f, 1f, 1f),
      var lastUpdateTimeMillis: Long = 0L,
  )

  /**
   * Captured once when a drag starts. There is one session per panel, owned by the interactor that
   * began it, and events from other interactors on that panel are ignored until the session ends.
   */
  private data class ResizeSession(
      val corner: HandleSegmentType,
      val interactorEntity: Entity,
      val isController: Boolean,
      val resizeMode: ResizeMode,
      val startSnapshot: ResizeStartSnapshot,
      val dragState: ResizeDragState,
      val panelSceneObject: SceneObject,
      val meshOverlay: SceneObject?,
      val relayoutResources: RelayoutRenderingResources?,
  )

  /**
   * An entry is added in beginResize and removed only by endResize or delete, so its presence
   * means a drag is in progress on that panel.
   */
  private val activeResizes = mutableMapOf<Entity, ResizeSession>()
  /**
   * Presence of a handle keeps updateObservers from registering a second observer for the same
   * panel.
   */
  private val panelObserverHandles = mutableMapOf<Entity, IsdkSystem.InteractableObserverHandle>()

  private var resizeCoverMaterial: SceneMaterial? = null
  private var resizeCoverMesh: SceneMesh? = null

  private var grabAudio: SceneAudioAsset? = null
  private var dropAudio: SceneAudioAsset? = null

  private var isInitialized = false
  private var isdkSystem: IsdkSystem? = null
  /**
   * Looked up lazily on the first event that needs it and cached from then on.
   */
  private var panelSegmentTypeDecoratorId: Long? = null
  /**
   * Set to true when a ScaleSystem exists. In that case the layer scale is written directly as
   * well as the Scale component.
   */
  private var useLayerScale = true

  /**
   * Process a pointer event.
   *
   * This function processes corner grab and release events.
   *
   * For controllers, a resize begins on the trigger press and its end is detected by polling
   * controller input. For other inputs, grab uses select events and release uses unselect or
   * cancel events.
   */
  private fun processPointerEvent(panelEntity: Entity, event: PointerEvent) {
    // Null when the event carries no segment value or the value is out of range; such events fall
    // through to the release-only branch below.
    val segmentType = getSegmentTypeFromEvent(event)
    val activeResize = activeResizes[panelEntity]
    val isEndEvent =
        event.type == PointerEventType.Unselect.id || event.type == PointerEventType.Cancel.id
    // Only the non-corner branch uses this: a release that lands off the corners still ends the
    // drag, but only when it comes from the interactor that owns it.
    val hasActiveResizeForSource =
        activeResize?.let { it.interactorEntity == event.source } ?: false

    if (segmentType?.isResizeCorner() == true) {
      // The component must still exist to determine resize settings and capabilities.
      val resizeComponent = panelEntity.tryGetComponent<IsdkPanelResize>() ?: return
      if (!resizeComponent.enabled) {
        return
      }

      // Another interactor already owns this panel's drag, so its corner events neither restart
      // nor end it.
      if (activeResize?.let { it.interactorEntity != event.source } ?: false) {
        return
      }

      val source = event.source
      val controller = source.tryGetComponent<Controller>()
      val isController = controller?.type == ControllerType.CONTROLLER

      // For controllers the event type is ignored. The start is gated on the trigger check, and
      // the end is handled by pollControllerEndResize rather than here.
      if (isController) {
        // For controllers, detect the trigger press
        if (isControllerTriggerJustPressed(controller)) {
          beginResize(panelEntity, segmentType, event.hitInfo.point, resizeComponent, event.source)
        }
      } else {
        when (event.type) {
          PointerEventType.Select.id -> {
            beginResize(panelEntity, segmentType, event.hitInfo.point, resizeComponent, event.source)
          }
          else -> {
            if (isEndEvent) {
              endResize(panelEntity)
            }
          }
        }
      }
    } else if (isEndEvent && hasActiveResizeForSource) {
      endResize(panelEntity)
    }
  }

  /**
   * Get the segment type from an input event. Returns null if the event type is not one with
   * segment type information.
   */
  private fun getSegmentTypeFromEvent(event: PointerEvent): HandleSegmentType? {
    // Returns null until execute has looked up the IsdkSystem.
    val isdk = isdkSystem ?: return null
    // If the lookup yields null, it is retried on the next event.
    if (panelSegmentTypeDecoratorId == null) {
      panelSegmentTypeDecoratorId = isdk.getEventDecoratorId("panelSegmentType")
    }
    val decoratorId = panelSegmentTypeDecoratorId ?: return null
    return isdk.getEventDecoratorValueLong(event, decoratorId)?.let {
      // The decorator value is an ordinal into HandleSegmentType entries. For example, 2 maps to
      // entries[2], and getOrNull turns an unknown value into null instead of throwing.
      val segmentType = HandleSegmentType.entries.getOrNull(it.toInt())
      segmentType
    }
  }

  private fun beginResize(
      entity: Entity,
      corner: HandleSegmentType,
      startCursorWorldPoint: Vector3, // Use the raw hit point
      resizeComponent: IsdkPanelResize,
      sourceOfInput: Entity,
  ) {
    // getNow(null) does not wait, so a panel whose scene object is still pending gets no session.
    val panelPSO =
        systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.getNow(null)
            as? PanelSceneObject
            ?: run {
              Log.e(TAG, "No PanelSceneObject found during beginResize")
              return@beginResize
            }

    val panelWorldPose = getAbsoluteTransform(entity)
    val panelWorldRotation = panelWorldPose.q

    // Plane normal in world space
    val worldForward = Vector3(0f, 0f, 1f)
    // The panel's +Z axis rotated into world space. Together with the start hit point it defines
    // the plane that later rays are projected onto.
    val planeNormal = panelWorldRotation * worldForward

    val snapshot =
        captureResizeStartSnapshot(entity, panelPSO, planeNormal, startCursorWorldPoint)
    // World size is unscaled meters times scale. For example, a 1.2×0.8 m panel at scale 0.5 gives
    // 0.6×0.4 m.
    val currentWorldDimensions =
        Vector2(
            snapshot.panelDimensionsMeters.x * snapshot.scale.x,
            snapshot.panelDimensionsMeters.y * snapshot.scale.y,
        )

    // Set the active resize corner on the component
    resizeComponent.activeResizeCorner = mapToCornerState(corner)
    // Writes the changed corner state back onto the entity so other systems can see which corner
    // is being dragged.
    entity.setComponent(resizeComponent)

    val meshOverlay = createMeshOverlay(entity, currentWorldDimensions.x, currentWorldDimensions.y)

    val relayoutResources = captureRelayoutResources(resizeComponent, panelPSO)

    // Target and computed sizes both start at the current size, so smoothing begins at rest. The
    // computed scale starts equal to the start scale, e.g. 0.6/1.2 = 0.5.
    val dragState =
        ResizeDragState(
            targetDimensions = currentWorldDimensions,
            computedDimensions = currentWorldDimensions,
            computedScale =
                Vector3(
                    currentWorldDimensions.x / snapshot.panelDimensionsMeters.x,
                    currentWorldDimensions.y / snapshot.panelDimensionsMeters.y,
                    snapshot.scale.z,
                ),
            lastUpdateTimeMillis = System.currentTimeMillis(),
        )

    // Whether the input is a controller is recorded once here; pollControllerEndResize relies on
    // it to decide which sessions to poll.
    activeResizes[entity] =
        ResizeSession(corner, sourceOfInput, isControllerInput(sourceOfInput), resizeComponent.resizeMode, snapshot, dragState, panelPSO, meshOverlay, relayoutResources)
    IsdkPanelHandleHaptics.playSelectHapticFeedback(getScene().spatialInterface, sourceOfInput)
    grabAudio?.let { getScene().playSound(it) }
  }

  override fun execute() {
    // Setup runs lazily on the first frame, so assets and system lookups exist before
    // updateObservers registers any observer.
    if (!isInitialized) {
      initializeAssets()
      isdkSystem = systemManager.tryFindSystem<IsdkSystem>()
      useLayerScale = systemManager.tryFindSystem<ScaleSystem>() != null
      isInitialized = true
    }

    // processActiveResizes runs before polling, so a drag released this frame gets one last update
    // before endResize reads computedScale.
    updateObservers()
    processActiveResizes()
    pollControllerEndResize()
  }

  private fun updateObservers() {
    val isdk = isdkSystem ?: return
    // Only panels whose resize or dimensions component changed are revisited, so enabling or
    // disabling takes effect on the execute after the change.
    Query.where { has(IsdkPanelResize.id, IsdkPanelDimensions.id) and changed(IsdkPanelResize.id, IsdkPanelDimensions.id) }
        .eval()
        .forEach { entity ->
          val resizeComponent = entity.tryGetComponent<IsdkPanelResize>()
          if (resizeComponent?.enabled == true) {
            if (!panelObserverHandles.containsKey(entity)) {
              val handle =
                  isdk.registerInteractableObserver(entity) { event ->
                    processPointerEvent(entity, event)
                  }
              panelObserverHandles[entity] = handle
            }
          } else {
            // Disabling unregisters the observer, so the panel stops receiving corner events.
            panelObserverHandles.remove(entity)?.let { isdk.unregisterInteractableObserver(it) }
          }
        }
  }

  /** Ends active controller-driven resizes when the controller trigger is no longer pressed. */
  private fun pollControllerEndResize() {
    // Iterate over a copy, since ending a resize removes it from activeResizes.
    val iterator = activeResizes.entries.toList().iterator()
    while (iterator.hasNext()) {
      val (entity, session) = iterator.next()
      if (session.isController) {
        val controller = session.interactorEntity.tryGetComponent<Controller>()
        // A controller whose component has disappeared also ends the drag.
        val shouldEnd = controller == null || !isControllerTriggerPressed(controller)
        // The trigger state is read before the component is recycled.
        controller?.recycle()
        if (shouldEnd) {
          endResize(entity)
        }
      }
    }
  }

  private fun processActiveResizes() {
    for ((entity, session) in activeResizes) {
      // A panel whose resize component was removed keeps its session but is skipped each frame.
      val resizeComponent = entity.tryGetComponent<IsdkPanelResize>() ?: continue

      val ray = getInteractorRay(session.interactorEntity)

      if (!computeDimensions(entity, session, resizeComponent, ray)) {
        continue
      }

      val appliedScale =
          when (session.resizeMode) {
            // Relayout never grows the scale past the start value. For example, with start 1.0, a
            // computed 1.3 applies 1.0 while a computed 0.7 applies 0.7. The uncapped computed
            // dimensions still go to the handle outset.
            ResizeMode.Relayout ->
                Vector3(
                    min(session.dragState.computedScale.x, session.startSnapshot.scale.x),
                    min(session.dragState.computedScale.y, session.startSnapshot.scale.y),
                    session.startSnapshot.scale.z,
                )
            ResizeMode.Simple, ResizeMode.None -> session.dragState.computedScale
          }
      entity.setComponent(Scale(appliedScale))
      // With a ScaleSystem present, the layer scale is also set here so it matches this frame's
      // Scale.
      if (useLayerScale) {
        session.panelSceneObject.setScale(appliedScale)
      }
      if (session.resizeMode == ResizeMode.Relayout) {
        applyRelayoutClipEffect(session.relayoutResources, appliedScale, session.startSnapshot.scale)
        applyRelayoutHandleOutset(entity, session.startSnapshot, session.dragState.computedDimensions)
      }

      updateMeshOverlay(entity, session)
    }
  }

  /**
   * Computes new dimensions based on the interactor ray and updates the session state.
   * @return true if computation was successful, false if a required component is missing.
   */
  private fun computeDimensions(
      entity: Entity,
      session: ResizeSession,
      resizeComponent: IsdkPanelResize,
      ray: Ray,
  ): Boolean {
    val (rayOrigin, rayDirection) = ray
    // The projection can return null, for example when the ray is parallel to the plane. In that
    // case the target keeps its last value while smoothing still advances.
    val currentCursorWorldPoint =
        MathUtils.Resize.projectRayOntoPlane(
            rayOrigin,
            rayDirection,
            session.startSnapshot.startCursorWorldPoint,
            session.startSnapshot.planeNormal,
        )

    val baseDimensions = session.startSnapshot.panelDimensionsMeters

    currentCursorWorldPoint?.let { currentPoint ->
      val startPoint = session.startSnapshot.startCursorWorldPoint
      val dragWorldDelta =
          Vector3(
              currentPoint.x - startPoint.x,
              currentPoint.y - startPoint.y,
              currentPoint.z - startPoint.z,
          )
      val panelTransformComp = entity.tryGetComponent<Transform>() ?: return false
      val panelTransform = panelTransformComp.transform
      panelTransformComp.recycle()

      // The inverse of the panel's rotation turns the world-space drag into panel-local x/y, which
      // is what the corner math expects.
      val dragLocalDelta = panelTransform.inverse().q * dragWorldDelta

      val targetDimensions =
          MathUtils.Resize.calculateTargetDimensions(
              dragLocalDelta,
              session.corner,
              resizeComponent.resizeSensitivity,
              baseDimensions,
              session.startSnapshot.scale,
              resizeComponent.preserveAspectRatio,
          )

      // The ratio is taken from the unscaled base size, e.g. 1.6×0.9 gives about 1.778, so
      // clamping can keep that ratio.
      val aspectRatio = if (resizeComponent.preserveAspectRatio) baseDimensions.x / baseDimensions.y else null
      session.dragState.targetDimensions =
          MathUtils.Resize.clampDimensionsToBounds(
              targetDimensions,
              resizeComponent.minDimensions,
              resizeComponent.maxDimensions,
              aspectRatio,
              baseDimensions,
          )
    }

    val now = System.currentTimeMillis()
    // Seconds since the previous frame, e.g. 16 ms gives 0.016. The first frame is measured from
    // the timestamp set in beginResize.
    val deltaTime = (now - session.dragState.lastUpdateTimeMillis) / 1000f
    session.dragState.lastUpdateTimeMillis = now

    session.dragState.computedDimensions =
        MathUtils.Resize.applySmoothingToDimensions(
            session.dragState.targetDimensions,
            session.dragState.computedDimensions,
            deltaTime,
            resizeComponent.smoothingDecayCoefficient,
        )

    // The scale is recomputed relative to the base size, and z keeps the start value.
    session.dragState.computedScale =
        MathUtils.Resize.calculateScaleFromDimensions(
            session.dragState.computedDimensions,
            baseDimensions,
            session.startSnapshot.scale.z,
            resizeComponent.preserveAspectRatio,
        )
    return true
  }

  private fun endResize(entity: Entity) {
    val session = activeResizes[entity] ?: return

    // The session is removed first, so every early return below still leaves no session behind.
    activeResizes.remove(entity)

    // Haptic and audio feedback play even when the resize component is gone.
    IsdkPanelHandleHaptics.playReleaseHapticFeedback(getScene().spatialInterface, session.interactorEntity)
    dropAudio?.let { getScene().playSound(it) }

    // The corner state is written back only while the component still exists.
    entity.tryGetComponent<IsdkPanelResize>()?.let { resizeComponent ->
      resizeComponent.activeResizeCorner = ResizeCornerState.NONE
      entity.setComponent(resizeComponent)
    }

    // Destroy the mesh resize cover
    session.meshOverlay?.destroy()

    when (session.resizeMode) {
      ResizeMode.Relayout -> {
        resetRelayoutClipEffect(session.relayoutResources)
        resetRelayoutHandleOutset(entity, session.startSnapshot.outset)
        val panelPSO =
            systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.getNow(null)
                as PanelSceneObject?
        if (panelPSO == null) {
          Log.w(TAG, "Failed to find PanelSceneObject on resize end.")
          return@endResize
        }
        val finalScaleVector = session.dragState.computedScale
        val startPixels = session.startSnapshot.panelDimensionsPixels

        // Scale the start pixel dimensions by the change in scale on each axis.
        startPixels?.let {
          // The start pixels are scaled by the change in scale. For example, 1000×600 px with
          // start scale 1.0 and final 1.25×0.8 gives 1250×480. The final scale here is the
          // uncapped computed one, not the capped one applied during the drag.
          val targetPixelWidth = (it.width * finalScaleVector.x / session.startSnapshot.scale.x).toInt()
          val targetPixelHeight = (it.height * finalScaleVector.y / session.startSnapshot.scale.y).toInt()
          panelPSO.resize(targetPixelWidth, targetPixelHeight)
        }
        // This can exceed the capped scale shown during a relayout drag, since computedScale
        // itself was never capped.
        entity.setComponent(Scale(finalScaleVector))
        if (useLayerScale) {
          session.panelSceneObject.setScale(finalScaleVector)
        }
      }
      ResizeMode.Simple, ResizeMode.None -> Unit
    }
  }

  override fun delete(entity: Entity) {
    // Unlike endResize, this plays no feedback and does not write back the corner state.
    panelObserverHandles.remove(entity)?.let { isdkSystem?.unregisterInteractableObserver(it) }
    activeResizes.remove(entity)?.let { it.meshOverlay?.destroy() }
  }

  private fun initializeAssets() {
    val coverMaterial =
        SceneMaterial.custom(
                "data/shaders/isdk/resize_overlay",
                arrayOf(SceneMaterialAttribute("dimensions", SceneMaterialDataType.Vector4)),
            )
            .apply {
              // Translucent sort order and blending let the overlay draw over the panel.
              setSortOrder(SortOrder.TRANSLUCENT)
              setBlendMode(BlendMode.TRANSLUCENT)
            }
    resizeCoverMaterial = coverMaterial
    // One mesh and one material are shared by every overlay; each overlay object is sized through
    // its own scale.
    resizeCoverMesh = SceneMesh.singleSidedQuad(0.5f, 0.5f, coverMaterial)
    grabAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_grab.ogg")
    dropAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_drop.ogg")
  }

  /** Creates the overlay cover for resize preview. */
  private fun createMeshOverlay(
      entity: Entity,
      currentWidthMeters: Float,
      currentHeightMeters: Float,
  ): SceneObject {
    val globalPose = getAbsoluteTransform(entity)
    val globalOrientation = globalPose.q
    // -Z is forward for panels.
    val forward = globalOrientation * Vector3(0f, 0f, -1f)

    // The mesh is non-null here because initializeAssets runs before any observer can start a
    // resize.
    val coverObject = SceneObject(getScene(), resizeCoverMesh!!, "resizeCover_${entity.id}", null)
    // The 1 mm offset along the panel's forward axis keeps the cover from z-fighting with the
    // panel surface.
    val forwardOffset = 0.001f

    // Position scene object at the slightly offset pose
    coverObject.setPosition(globalPose.t + forward * forwardOffset)
    coverObject.setRotationQuat(globalPose.q)
    // Apply scale to SO
    coverObject.setScale(Vector3(currentWidthMeters, currentHeightMeters, 1f))

    // The material is shared, so this value applies to every overlay that uses it.
    resizeCoverMaterial?.setAttribute(
        "dimensions",
        Vector4(currentWidthMeters, currentHeightMeters, 0f, 0f),
    )
    return coverObject
  }

  private fun updateMeshOverlay(entity: Entity, session: ResizeSession) {
    val coverSceneObject = session.meshOverlay ?: return

    // The cover follows the panel's pose every frame in case the panel moves during the drag.
    val globalPose = getAbsoluteTransform(entity)
    val globalOrientation = globalPose.q
    // -Z is forward for panels.
    val forward = globalOrientation * Vector3(0f, 0f, -1f)
    val forwardOffset = 0.001f

    coverSceneObject.setPosition(globalPose.t + forward * forwardOffset)
    coverSceneObject.setRotationQuat(globalPose.q)

    // The size comes from computedScale, not the capped applied scale, so in relayout mode the
    // cover shows the full target size while the panel scale stays capped.
    val finalScale = session.dragState.computedScale
    val currentWidth = session.startSnapshot.panelDimensionsMeters.x * finalScale.x
    val currentHeight = session.startSnapshot.panelDimensionsMeters.y * finalScale.y
    coverSceneObject.setScale(Vector3(currentWidth, currentHeight, 1f))
    resizeCoverMaterial?.setAttribute("dimensions", Vector4(currentWidth, currentHeight, 0f, 0f))
  }
}
